/*
 * Lets the user change their password. A button click validates the fields, then sends the old and
 * new passwords through apiCall in a coroutine tied to the view lifecycle, with the button showing
 * a loading state in the meantime. On success the fields are cleared and a dialog is shown that
 * cannot be dismissed; its OK button clears the session and navigates to login. On failure,
 * handleError turns the HTTP status into an error on one field or a snackbar.
 */
package it.dorrozo.dating.view

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import com.google.android.material.snackbar.Snackbar
import com.selneria.app.R
import it.dorrozo.dating.model.UpdatePasswordRequest
import it.dorrozo.dating.net.ApiError
import it.dorrozo.dating.net.ApiService
import it.dorrozo.dating.net.ApiSuccess
import it.dorrozo.dating.net.apiCall
import it.dorrozo.dating.util.ToolbarUtils
import it.dorrozo.dating.util.showErrorSnackbar
import it.dorrozo.dating.view.user.UserNavigation
import it.dorrozo.dating.session.SessionManager
import kotlinx.android.synthetic.main.fragment_settings_change_password.*
import kotlinx.coroutines.launch
import org.koin.android.ext.android.inject
import retrofit2.HttpException

class PasswordSettingsFragment : Fragment(R.layout.fragment_settings_change_password) {

    private val networkService: ApiService by inject()

    private val sessionManager: SessionManager by inject()

    /**
     * Because OK clears the session, the user has to sign in again with the new password.
     */
    private fun onPasswordChanged() {
        etOldPwd.text?.clear()
        etNewPwd.text?.clear()
        etConfirmPwd.text?.clear()
        activity?.currentFocus?.clearFocus()
        // If the fragment has no context when the result arrives, no dialog is shown and the
        // session is left in place.
        context?.run {
            with(AlertDialog.Builder(this, R.style.ThemeOverlay_MaterialComponents_Dialog_Alert)) {
                setTitle(R.string.change_pwd_success_title)
                setMessage(R.string.change_pwd_success_message)
                setCancelable(false)
                setPositiveButton(android.R.string.ok) { _, _ ->
                    sessionManager.clearSession()
                    findNavController().navigate(UserNavigation.toLogin())
                }
                show()
            }
        }
    }

    /**
     * Earlier errors, including those set by handleError, are reset first so they don't linger.
     * The old password field is not checked here, and the method stops at the first field that
     * fails.
     */
    private fun validatePasswords(): Boolean {
        textInputLayoutOldPwd.setError(null)
        textInputLayoutNewPwd.setError(null)
        textInputLayoutConfPwd.setError(null)
        if (!textInputLayoutNewPwd.validate()) return false
        // The confirmation has to match the new password literally
        textInputLayoutConfPwd.pattern = Regex(Regex.escape("${etNewPwd.text ?: ""}"))
        return textInputLayoutConfPwd.validate()
    }

    private fun setLoading(isLoading: Boolean) {
        if (isLoading) {
            btnConfirmChangePwd.startLoading()
        } else {
            btnConfirmChangePwd.stopLoading()
        }
    }

    private fun changePassword() {
        // The viewLifecycleOwner scope cancels the request when the view is destroyed, so the
        // result never touches views that are gone.
        viewLifecycleOwner.lifecycleScope.launch {
            val request = UpdatePasswordRequest(oldPassword = "${etOldPwd.text}", newPassword = "${etNewPwd.text}")
            setLoading(true)
            val apiResult = apiCall(networkService) { updatePassword(request) }
            setLoading(false)
            // Any result other than success or error is ignored, and the loading state has already
            // been stopped.
            when (apiResult) {
                is ApiSuccess -> onPasswordChanged()
                is ApiError -> handleError(apiResult.exception)
                else -> Unit
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        ToolbarUtils.setupToolbar(pwdSettingsToolbar)
        btnConfirmChangePwd.setOnClickListener {
            if (validatePasswords()) {
                changePassword()
            }
        }
    }

    /**
     * HTTP 400 and 406 mark a field; any other failure, a network error too, shows the generic
     * snackbar.
     */
    private fun handleError(e: Throwable) {
        // A throwable that is not an HttpException gives a null code here, so it falls to the else
        // branch.
        when ((e as? HttpException)?.code()) {
            400 -> {
                textInputLayoutNewPwd.setError(getString(R.string.change_pwd_invalid))
                etNewPwd.requestFocus()
            }
            406 -> {
                // Unlike 400, which uses a string resource, 406 marks the old-password field with
                // that layout's own errorMessage.
                textInputLayoutOldPwd.setError(textInputLayoutOldPwd.errorMessage)
                etOldPwd.requestFocus()
            }
            else -> {
                // Focus is cleared because the snackbar does not refer to any one field.
                requireActivity().currentFocus?.clearFocus()
                showErrorSnackbar(changePwdRoot, getString(R.string.error_generic_text), Snackbar.LENGTH_LONG)
            }
        }
    }
}
