// Stand-in for the synthetic view properties of layout fragment_settings_change_password (kotlin-android-extensions).
package kotlinx.android.synthetic.main.fragment_settings_change_password

import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import com.google.android.material.textfield.TextInputEditText
import com.selneria.app.R
import it.dorrozo.dating.view.custom.FormTextInputLayout
import it.dorrozo.dating.view.custom.ProgressButton
import kotlinx.android.synthetic.SyntheticViews

/**
 * Every read repeats findViewById on the fragment's view, whereas the plugin kept each found view
 * in a cache.
 */
val Fragment.etOldPwd get() = SyntheticViews.find<TextInputEditText>(this, R.id.etOldPwd)
val Fragment.etNewPwd get() = SyntheticViews.find<TextInputEditText>(this, R.id.etNewPwd)
val Fragment.etConfirmPwd get() = SyntheticViews.find<TextInputEditText>(this, R.id.etConfirmPwd)
val Fragment.textInputLayoutOldPwd get() = SyntheticViews.find<FormTextInputLayout>(this, R.id.textInputLayoutOldPwd)
val Fragment.textInputLayoutNewPwd get() = SyntheticViews.find<FormTextInputLayout>(this, R.id.textInputLayoutNewPwd)
val Fragment.textInputLayoutConfPwd get() = SyntheticViews.find<FormTextInputLayout>(this, R.id.textInputLayoutConfPwd)
val Fragment.btnConfirmChangePwd get() = SyntheticViews.find<ProgressButton>(this, R.id.btnConfirmChangePwd)
val Fragment.pwdSettingsToolbar get() = SyntheticViews.find<Toolbar>(this, R.id.pwdSettingsToolbar)
val Fragment.changePwdRoot get() = SyntheticViews.find<ViewGroup>(this, R.id.changePwdRoot)
