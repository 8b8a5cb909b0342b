/*
 * Offers three ways in: login opens its screen directly, signup opens with no prefilled data, and
 * the Facebook button runs an asynchronous login through AuthService whose status picks the next
 * destination or a snackbar. Activity results go to AuthService first, so the Facebook flow can
 * receive them. The Facebook button shows loading from the start of each attempt until its
 * coroutine completes.
 */
package it.dorrozo.dating.view.access

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.selneria.app.R
import it.dorrozo.dating.net.FbSignupData
import it.dorrozo.dating.viewmodel.AuthService
import it.dorrozo.dating.viewmodel.AuthService.AuthStatus
import it.dorrozo.dating.util.ErrorStatus
import androidx.lifecycle.lifecycleScope
import it.dorrozo.dating.util.showErrorSnackbar
import it.dorrozo.dating.util.showSnackbar
import kotlinx.android.synthetic.main.fragment_access.*
import kotlinx.coroutines.launch
import org.koin.androidx.viewmodel.ext.android.viewModel

class AccessFragment : Fragment(R.layout.fragment_access) {

    /**
     * Obtained lazily through Koin and tied to this fragment's view model scope.
     */
    val authService by viewModel<AuthService>()
    /**
     * Never reset, so across this fragment instance only one automatic Facebook retry happens
     * after an error.
     */
    var retryCount = 0

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        btnLogin.setOnClickListener { findNavController().navigate(AccessDirections.toLogin()) }

        btnSignup.setOnClickListener { signupWithData() }

        setupFacebookButton()

    }

    private fun setupFacebookButton() {
        btnContinueWithFacebook.setOnClickListener {
            continueWithFacebook()
        }
    }

    /**
     * Logs in with Facebook and routes by the resulting status; on error it retries once.
     */
    private fun continueWithFacebook() {
        lifecycleScope.launch {
            btnContinueWithFacebook.startLoading()
            val authStatus = authService.loginWithFacebook(this@AccessFragment)
            when (authStatus.status) {

                AuthStatus.needsSignup() -> {
                    signupWithData(authStatus.data)
                }
                AuthStatus.loggedIn() -> {
                    navigateToHome()
                }
                AuthStatus.classicLogin() -> {
                    showSnackbar(getString(R.string.login_error_method_classic))
                }
                // Both an auth error and a generic error lead here. The first time this starts a
                // new login coroutine; a later error shows the generic message.
                AuthStatus.error(), ErrorStatus.generic() -> {
                    if(retryCount == 0) {
                        continueWithFacebook()
                        retryCount = 1
                    } else {
                        showErrorSnackbar(getString(R.string.error_generic_text))
                    }
                }
                AuthStatus.idsMismatch() -> {
                    showErrorSnackbar(getString(R.string.signup_fb_ids_dont_match))
                }
            }
        }.invokeOnCompletion {
            // The safe call skips the stop if the button is null when the coroutine ends.
            btnContinueWithFacebook?.stopLoading()
        }
    }

    /**
     * Data defaults to null, so the plain signup button opens signup without Facebook details.
     */
    private fun signupWithData(data: FbSignupData? = null) {
        val action = AccessDirections.toSignup(data)
        findNavController().navigate(action)
    }

    private fun navigateToHome() {
        findNavController().navigate(AccessDirections.toHome())
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only an explicit true counts as handled; false or null falls through to the default
        // handling.
        if (authService.onActivityResult(requestCode, resultCode, data) == true) {
            return
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    private fun showErrorSnackbar(msg: String) {
        // When root is null, the message is dropped without being shown.
        root?.let { showErrorSnackbar(it, msg) }
    }

    private fun showSnackbar(msg: String) {
        root?.let { showSnackbar(it, msg) }
    }
}
