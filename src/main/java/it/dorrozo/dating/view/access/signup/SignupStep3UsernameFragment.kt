/*
 * Username step of signup: the typed text is stored in the shared view model and checked by a
 * suspending call while the next button shows a loading state, and the fragment navigates on only
 * when the check passes. Username errors published by the view model are shown on the input field,
 * and on view creation the earlier username is put back and the field takes focus.
 */
package it.dorrozo.dating.view.access.signup

import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.selneria.app.R
import it.dorrozo.dating.ViewIds
import it.dorrozo.dating.util.filter
import androidx.lifecycle.lifecycleScope
import it.dorrozo.dating.util.ToolbarUtils
import it.dorrozo.dating.view.AuthError
import it.dorrozo.dating.view.custom.ProgressButton
import kotlinx.coroutines.launch

class SignupStep3UsernameFragment : SignupStepFragmentV2(R.layout.fragment_signup_step3_username) {

    override val stepIndex = 3
    override val progressBar: ProgressBar?
        get() = view?.findViewById(ViewIds.progressBarStep)

    private fun observeAuthErrors() {
        // The predicate lets only the three username-related AuthError values through, so other
        // errors on the same stream never land on this field; observing with viewLifecycleOwner
        // ties the subscription to the current view.
        viewModel.errors.filter { error ->
            error == AuthError.EXISTING_USERNAME ||
            error == AuthError.INVALID_USERNAME ||
            error == AuthError.FORBIDDEN_USERNAME
        }.observe(viewLifecycleOwner, Observer { authError ->
            requireView().findViewById<TextInputLayout>(ViewIds.tilUsername).error =
                getString(authError!!.messageRes)
        })
    }

    private fun proceed() {
        val username = requireView().findViewById<TextInputEditText>(ViewIds.etUsername).text.toString()
        viewModel.username = username

        // The view's lifecycle scope cancels this coroutine when the view is destroyed, so the
        // requireView calls after the suspending check need a live view; on a failed check the
        // button just stops loading and nothing navigates.
        viewLifecycleOwner.lifecycleScope.launch {
            requireView().findViewById<ProgressButton>(ViewIds.btnNextStep).startLoading()
            val isValid = viewModel.isUsernameValid()
            requireView().findViewById<ProgressButton>(ViewIds.btnNextStep).stopLoading()
            if (isValid) {
                navigateNext()
            }
        }
    }

    private fun restoreUsername() {
        requireView().findViewById<TextInputEditText>(ViewIds.etUsername)
            .setText(viewModel.username)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val toolbar = requireView().findViewById<Toolbar>(ViewIds.toolbarStep)
        ToolbarUtils.setupToolbar(toolbar)

        requireView().findViewById<ProgressButton>(ViewIds.btnNextStep).setOnClickListener { proceed() }

        requireView().findViewById<TextView>(ViewIds.tvUsernameHint).text =
            getString(R.string.signup_step3_hint, getString(R.string.app_name))

        observeAuthErrors()

        // Restored after the observer is registered and before focus is requested, so the field
        // already holds the earlier text when it gains focus.
        restoreUsername()

        requestFocusOnView(requireView().findViewById<TextInputEditText>(ViewIds.etUsername))
    }
}
