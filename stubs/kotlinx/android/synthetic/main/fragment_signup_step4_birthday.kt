// Stand-in for the synthetic view properties of layout fragment_signup_step4_birthday (kotlin-android-extensions).
@file:Suppress("PLATFORM_CLASS_MAPPED_TO_KOTLIN")

package kotlinx.android.synthetic.main.fragment_signup_step4_birthday

import android.widget.Button
import android.widget.ProgressBar
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import com.selneria.app.R
import it.dorrozo.dating.view.custom.DateSelectorViewV2
import kotlinx.android.synthetic.SyntheticViews

/**
 * Each read searches the view tree again; the plugin cached the result.
 */
val Fragment.progressBarStep get() = SyntheticViews.find<ProgressBar>(this, R.id.progressBarStep)
val Fragment.toolbarStep get() = SyntheticViews.find<Toolbar>(this, R.id.toolbarStep)
val Fragment.btnNextStep get() = SyntheticViews.find<Button>(this, R.id.btnNextStep)
val Fragment.dateSelectorView get() = SyntheticViews.find<DateSelectorViewV2>(this, R.id.dateSelectorView)
