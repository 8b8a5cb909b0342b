// Stand-in for the synthetic view properties of layout dialog_fragment_user_block (kotlin-android-extensions).
@file:Suppress("PLATFORM_CLASS_MAPPED_TO_KOTLIN")

package kotlinx.android.synthetic.main.dialog_fragment_user_block

import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.selneria.app.R
import kotlinx.android.synthetic.SyntheticViews

/**
 * Each read searches the fragment's view again; the plugin reused a cached lookup.
 */
val Fragment.btnNegative get() = SyntheticViews.find<Button>(this, R.id.btnNegative)
val Fragment.btnPositive get() = SyntheticViews.find<Button>(this, R.id.btnPositive)
val Fragment.tvResult get() = SyntheticViews.find<TextView>(this, R.id.tvResult)
val Fragment.tvMessage get() = SyntheticViews.find<TextView>(this, R.id.tvMessage)
val Fragment.progressBar get() = SyntheticViews.find<ProgressBar>(this, R.id.progressBar)
