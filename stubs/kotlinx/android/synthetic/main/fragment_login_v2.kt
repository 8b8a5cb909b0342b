// Stand-in for the synthetic view properties of layout fragment_login_v2 (kotlin-android-extensions).
@file:Suppress("PLATFORM_CLASS_MAPPED_TO_KOTLIN")

package kotlinx.android.synthetic.main.fragment_login_v2

import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import com.google.android.material.textfield.TextInputLayout
import com.selneria.app.R
import it.dorrozo.dating.view.custom.ProgressButton
import kotlinx.android.synthetic.SyntheticViews

/**
 * Each read repeats the lookup on the fragment's view, where the plugin served found views from a
 * cache.
 */
val Fragment.toolbarLogin get() = SyntheticViews.find<Toolbar>(this, R.id.toolbarLogin)
val Fragment.etUsernameOrEmail get() = SyntheticViews.find<EditText>(this, R.id.etUsernameOrEmail)
val Fragment.etPassword get() = SyntheticViews.find<EditText>(this, R.id.etPassword)
val Fragment.tilUsernameOrEmail get() = SyntheticViews.find<TextInputLayout>(this, R.id.tilUsernameOrEmail)
val Fragment.tilPassword get() = SyntheticViews.find<TextInputLayout>(this, R.id.tilPassword)
val Fragment.btnLoginWithEmail get() = SyntheticViews.find<ProgressButton>(this, R.id.btnLoginWithEmail)
val Fragment.btnForgotPassword get() = SyntheticViews.find<Button>(this, R.id.btnForgotPassword)
val Fragment.btnLoginWithFacebook get() = SyntheticViews.find<ProgressButton>(this, R.id.btnLoginWithFacebook)
val Fragment.root get() = SyntheticViews.find<ViewGroup>(this, R.id.root)
