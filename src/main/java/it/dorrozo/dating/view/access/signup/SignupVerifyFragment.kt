/*
 * Shows the screen that names the address waiting for verification and offers three actions: log
 * out, resend the verification email, or change the address. Both network actions go through
 * apiCall on the injected ApiService and branch on ApiSuccess or ApiError, reporting the outcome
 * in a snackbar on postSignupRoot. A 400 HttpException is turned into text by
 * EmailEditDialog.format, and any other error gets the generic message. After a successful address
 * change, setVerifyText runs again so the shown address matches the new one.
 */
package it.dorrozo.dating.view.access.signup

import android.graphics.Typeface
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.style.StyleSpan
import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import com.selneria.app.R
import it.dorrozo.dating.AppNavigation
import it.dorrozo.dating.net.ApiError
import it.dorrozo.dating.net.ApiService
import it.dorrozo.dating.net.ApiSuccess
import it.dorrozo.dating.net.apiCall
import it.dorrozo.dating.util.showErrorSnackbar
import it.dorrozo.dating.util.showSnackbar
import it.dorrozo.dating.view.EmailEditDialog
import it.dorrozo.dating.session.SessionManager
import kotlinx.android.synthetic.main.fragment_signup_verify.*
import kotlinx.coroutines.launch
import org.koin.android.ext.android.inject
import retrofit2.HttpException

class SignupVerifyFragment : Fragment(R.layout.fragment_signup_verify) {
    private val sessionManager by inject<SessionManager>()
    private val apiService by inject<ApiService>()
    private val args: SignupVerifyArgs by navArgs()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The first text uses the address passed in the navigation arguments, and it stays until a
        // successful edit replaces it.
        setVerifyText(args.email)
        btnLogout.setOnClickListener {
            // The session is cleared before navigating, so the logout destination is reached with
            // no stored session.
            sessionManager.clearSession()
            findNavController().navigate(AppNavigation.logoutDirections())
        }

        btnResendVerificationEmail.setOnClickListener {

            // The view lifecycle scope cancels this coroutine when the view is destroyed, so the
            // button and root view below are not touched after that.
            viewLifecycleOwner.lifecycleScope.launch {
                btnResendVerificationEmail
                    .startLoading()

                val result = apiCall(apiService) { resendVerificationEmail() }

                // Loading stops before the branch, so the button resets on success and on failure
                // alike.
                btnResendVerificationEmail
                    .stopLoading()
                when (result) {
                    is ApiSuccess -> {
                        showSnackbar(
                            postSignupRoot,
                            getString(R.string.signup_verify_sent_again)
                        )
                    }
                    is ApiError -> {
                        val error = result.exception
                        // A bad request carries a message from the server worth showing
                        if (error is HttpException && error.code() == 400) {
                            // context is null once the fragment is detached, and then no snackbar
                            // is shown for the 400 case.
                            val text = context?.let { EmailEditDialog.format(error, it) }
                            if (text != null) {
                                showErrorSnackbar(
                                    postSignupRoot,
                                    text
                                )
                            }

                        } else
                            showErrorSnackbar(
                                postSignupRoot,
                                getString(R.string.error_generic_text)
                            )
                    }
                }
            }

        }

        btnEditEmail.setOnClickListener {
            // The lambda receives a context, the dialog and the entered address. The dialog is
            // dismissed only on success, so on an error it stays open behind the snackbar and the
            // user can try again.
            EmailEditDialog(requireContext(), viewLifecycleOwner) { context, dialog, email ->
                val result = apiCall(apiService) { editEmail(email) }
                when (result) {
                    is ApiSuccess -> {
                        dialog.dismiss()
                        showSnackbar(
                            postSignupRoot,
                            getString(R.string.signup_verify_sent_again)
                        )
                        setVerifyText(email)
                    }
                    is ApiError -> {
                        val error = result.exception
                        if (error is HttpException && error.code() == 400) {
                            // The context from the dialog callback is used directly here, so this
                            // branch needs no null check, unlike the resend branch.
                            val text = EmailEditDialog.format(error, context)
                            showErrorSnackbar(
                                postSignupRoot,
                                text
                            )
                        } else
                            showErrorSnackbar(
                                postSignupRoot,
                                getString(R.string.error_generic_text)
                            )
                    }
                }
            }.show()
        }
    }

    // Puts the address in bold into the verification text
    private fun setVerifyText(email: String) {
        // The span runs from 0 to the full length, so the whole address is bold.
        val boldEmail = SpannableString.valueOf(email)
        boldEmail.setSpan(
            StyleSpan(Typeface.BOLD),
            0,
            boldEmail.length,
            Spanned.SPAN_INCLUSIVE_EXCLUSIVE
        )
        // expandTemplate puts boldEmail in place of ^1 and keeps its span, so a template such as
        // "Sent to ^1" shows "Sent to " followed by the bold address.
        tvVerifyText.text = TextUtils.expandTemplate(getText(R.string.signup_verify_text1), boldEmail)
    }
}
