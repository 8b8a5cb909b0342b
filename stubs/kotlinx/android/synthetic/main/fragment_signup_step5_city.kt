// Stand-in for the synthetic view properties of layout fragment_signup_step5_city (kotlin-android-extensions).
@file:Suppress("PLATFORM_CLASS_MAPPED_TO_KOTLIN")

package kotlinx.android.synthetic.main.fragment_signup_step5_city

import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import com.selneria.app.R
import it.dorrozo.dating.view.custom.CitySelectorViewV2
import kotlinx.android.synthetic.SyntheticViews

val Fragment.progressBarStep get() = SyntheticViews.find<ProgressBar>(this, R.id.progressBarStep)
val Fragment.toolbarStep get() = SyntheticViews.find<Toolbar>(this, R.id.toolbarStep)
val Fragment.btnNextStep get() = SyntheticViews.find<Button>(this, R.id.btnNextStep)
val Fragment.root get() = SyntheticViews.find<ViewGroup>(this, R.id.root)
val Fragment.citySelectorView get() = SyntheticViews.find<CitySelectorViewV2>(this, R.id.citySelectorView)
