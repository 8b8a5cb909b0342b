// Stand-in for the synthetic view properties of layout fragment_signup_verify (kotlin-android-extensions).
@file:Suppress("PLATFORM_CLASS_MAPPED_TO_KOTLIN")

package kotlinx.android.synthetic.main.fragment_signup_verify

import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.selneria.app.R
import it.dorrozo.dating.view.custom.ProgressButton
import kotlinx.android.synthetic.SyntheticViews

val Fragment.tvVerifyText get() = SyntheticViews.find<TextView>(this, R.id.tvVerifyText)
val Fragment.btnResendVerificationEmail get() = SyntheticViews.find<ProgressButton>(this, R.id.btnResendVerificationEmail)
val Fragment.btnEditEmail get() = SyntheticViews.find<Button>(this, R.id.btnEditEmail)
val Fragment.btnLogout get() = SyntheticViews.find<Button>(this, R.id.btnLogout)
val Fragment.postSignupRoot get() = SyntheticViews.find<ViewGroup>(this, R.id.postSignupRoot)
