/*
 * Drives the login screen, with email and password sign-in, a password-reset dialog and Facebook
 * sign-in. Each sign-in runs in a coroutine tied to the view lifecycle. The coroutine puts its
 * button into a loading state, awaits the AuthService call and branches on the returned status by
 * equality. It then stops the loading state when it completes. Activity results go to the view
 * model first. Success and the different Facebook outcomes lead to navigation through the
 * Navigation component.
 */
package it.dorrozo.dating.view.access.login

import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import com.selneria.app.R
import it.dorrozo.dating.net.FbSignupData
import it.dorrozo.dating.util.ErrorStatus
import it.dorrozo.dating.util.ToolbarUtils
import it.dorrozo.dating.util.hideSoftKeyboard
import it.dorrozo.dating.util.showErrorSnackbar
import it.dorrozo.dating.util.showSnackbar
import it.dorrozo.dating.view.PasswordRetrievalDialog
import it.dorrozo.dating.view.access.AccessDirections
import it.dorrozo.dating.viewmodel.AuthService
import kotlinx.android.synthetic.main.fragment_login_v2.*
import kotlinx.coroutines.launch
import org.koin.androidx.viewmodel.ext.android.viewModel
import timber.log.Timber

/**
 * Fragment inflating fragment_login_v2; its widgets are reached through Kotlin synthetic
 * properties.
 */
class LoginFragmentV2 : Fragment(R.layout.fragment_login_v2) {

    /**
     * Resolved lazily through Koin on first access.
     */
    val viewModel: AuthService by viewModel()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        toolbarLogin.apply {
            ToolbarUtils.setupToolbar(
                toolbar = this,
            )
        }

        // Bottone Login con e-mail
        btnLoginWithEmail.setOnClickListener { loginWithEmail() }

        // Login con enter
        etPassword.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                // Pressing Done on the password field takes the same path as the email login
                // button.
                loginWithEmail()
                // Returning true consumes the editor action; any other action id falls through to
                // default handling.
                true
            } else {
                false
            }
        }

        // Password dimenticata
        btnForgotPassword.setOnClickListener { retrievePassword() }


        // Bottone login con Facebook
        setupFacebookButton()

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // When the view model reports it handled the result, the default handling is skipped.
        if (viewModel.onActivityResult(requestCode, resultCode, data)) return
        super.onActivityResult(requestCode, resultCode, data)
    }

    private fun loginWithEmail() {
        // Chiudo la tastiera se aperta
        activity?.hideSoftKeyboard()
        // Email
        val email = etUsernameOrEmail.text.toString()
        // Password
        val password = etPassword.text.toString()
        // Id del dispositivo che sta tentando il login
        val deviceId = Settings.Secure.getString(context?.contentResolver, Settings.Secure.ANDROID_ID)
        // Provo a fare il login
        viewLifecycleOwner.lifecycleScope.launch {
            // The when has no else branch, so a status matching no case only stops the loading
            // state.
            btnLoginWithEmail.startLoading()
            // The device identifier is sent along with the credentials.
            val response = viewModel.loginWithEmail(email, password, deviceId = deviceId)
            when {
                response == ErrorStatus.noError() ->
                    navigateToHome()
                response == ErrorStatus.generic() ->
                    showSnackbar(getString(R.string.error_generic_text))
                response == AuthService.AuthStatus.facebookMethodError() ->
                    showErrorSnackbar(getString(R.string.login_error_method_facebook))
                // Invalid credentials mark both fields and explain the problem in a snackbar.
                response == AuthService.AuthStatus.invalidCredentials() -> {
                    showFieldErrors()
                    showSnackbar(getString(R.string.login_error_invalid_credentials))
                }
            }
        }.invokeOnCompletion { btnLoginWithEmail?.stopLoading() }
    }

    private fun showFieldErrors() {
        // A single-space error switches both layouts to their error state without repeating the
        // message already shown in the snackbar.
        tilUsernameOrEmail.error = " "
        tilPassword.error = " "
    }

    private fun retrievePassword() {
        // The dialog is dismissed only on success, so after an invalid email or generic error the
        // user can retry without reopening it.
        PasswordRetrievalDialog(
            context = requireContext(),
            lifecycleOwner = viewLifecycleOwner,
            onPositiveButtonClick = { context, dialog, email ->
                val response = viewModel.requestPasswordReset(email = email)
                when {
                    response == ErrorStatus.noError() -> {
                        dialog.dismiss()
                        Toast.makeText(context, R.string.login_forgotten_pwd_email_sent, Toast.LENGTH_SHORT).show()
                    }
                    response == AuthService.AuthStatus.errorInvalidEmail() -> {
                        Timber.d("reset email: non valida")
                        Toast.makeText(context, R.string.signup_validation_email_error, Toast.LENGTH_SHORT).show()
                    }
                    response == ErrorStatus.generic() -> {
                        Toast.makeText(context, R.string.error_generic_text, Toast.LENGTH_SHORT).show()
                    }
                }
            },
        ).show()
    }

    private fun setupFacebookButton() {
        btnLoginWithFacebook.setOnClickListener {
            loginWithFacebook()
        }
    }

    private fun navigateToFacebookSignup(signupData: FbSignupData?) {
        val directions = LoginFragmentDirections.actionLoginToFacebookSignup(signupData)
        findNavController().navigate(directions)
    }

    private fun loginWithFacebook() {
        viewLifecycleOwner.lifecycleScope.launch {
            btnLoginWithFacebook.startLoading()
            // The fragment itself is handed to the view model for the Facebook flow, and the
            // response bundles a status with optional signup data.
            val response = viewModel.loginWithFacebook(this@LoginFragmentV2)
            val status = response.status
            val signupData = response.data
            when {
                status == AuthService.AuthStatus.loggedIn() -> {
                    navigateToHome()
                }
                // An unregistered Facebook user in this case goes to the regular signup screen,
                // while the register case below offers Facebook signup with the returned data.
                status == AuthService.AuthStatus.facebookSignupRequired() -> {
                    navigateToSignup()
                }
                status == AuthService.AuthStatus.facebookRegisterRequired() -> {
                    showFacebookRegisterDialog(signupData)
                }
                status == AuthService.AuthStatus.facebookIdsMismatch() -> {
                    showSnackbar(getString(R.string.signup_fb_ids_dont_match))
                }
                // Both the AuthService generic error and the shared generic ErrorStatus show the
                // same message.
                status == AuthService.AuthStatus.genericError() ||
                        status == ErrorStatus.generic() -> {
                    showSnackbar(getString(R.string.error_generic_text))
                }
                status == AuthService.AuthStatus.classicMethodError() -> {
                    showErrorSnackbar(getString(R.string.login_error_method_classic))
                }
            }
        }.invokeOnCompletion { btnLoginWithFacebook?.stopLoading() }
    }

    private fun navigateToHome() {
        findNavController().navigate(AccessDirections.toHome())
    }

    private fun navigateToSignup() {
        val directions = LoginFragmentDirections.actionLoginToSignup()
        findNavController().navigate(directions)
    }

    private fun showFacebookRegisterDialog(signupData: FbSignupData?) {
        // Without an attached context no dialog is shown and the result is dropped.
        context?.let { ctx ->
            AlertDialog.Builder(
                ctx,
                R.style.ThemeOverlay_MaterialComponents_Dialog_Alert
            ).apply {
                setIcon(R.drawable.ic_info_outline_24dp)
                setTitle(R.string.login_fb_must_register_title)
                setMessage(R.string.login_fb_must_register_message)
                // The signup data, which may be null, is forwarded unchanged to the Facebook
                // signup destination.
                setPositiveButton(R.string.signup_with_facebook) { _, _ ->
                    navigateToFacebookSignup(signupData)
                }
                // A null listener means Cancel only closes the dialog.
                setNegativeButton(android.R.string.cancel, null)
                show()
            }
        }
    }

    /**
     * These overloads call the imported extension functions with the root view as anchor, not
     * themselves. The call does nothing and yields null when the synthetic root lookup returns
     * null.
     */
    private fun showSnackbar(message: String) = root?.let {
        showSnackbar(it, message)
    }

    private fun showErrorSnackbar(message: String) = root?.let {
        showErrorSnackbar(it, message)
    }
}
