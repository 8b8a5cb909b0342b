// Stand-in for the synthetic view properties of layout fragment_access (kotlin-android-extensions).
@file:Suppress("PLATFORM_CLASS_MAPPED_TO_KOTLIN")

package kotlinx.android.synthetic.main.fragment_access

import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.Fragment
import com.selneria.app.R
import it.dorrozo.dating.view.custom.ProgressButton
import kotlinx.android.synthetic.SyntheticViews

/**
 * Each read searches again; the plugin cached found views.
 */
val Fragment.btnLogin get() = SyntheticViews.find<Button>(this, R.id.btnLogin)
val Fragment.btnSignup get() = SyntheticViews.find<Button>(this, R.id.btnSignup)
val Fragment.btnContinueWithFacebook get() = SyntheticViews.find<ProgressButton>(this, R.id.btnContinueWithFacebook)
val Fragment.root get() = SyntheticViews.find<ViewGroup>(this, R.id.root)
