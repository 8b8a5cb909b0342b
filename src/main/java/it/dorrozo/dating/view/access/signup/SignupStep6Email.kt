/*
 * Collects the email and password for the sixth signup step, checks them through the shared view
 * model and registers the user before moving to the next step. A tap on the next button passes the
 * submitEnabled guard and then takes one of two paths. An already registered user only has the
 * fields stored before navigating. Anyone else goes through proceed: store the fields, run
 * canSubmit, then submit, then registerUser. Every error from viewModel.errors opens a dialog, and
 * password or email errors also mark the matching input field. Editing either field re-enables the
 * button.
 */
package it.dorrozo.dating.view.access.signup

import android.os.Bundle
import android.provider.Settings
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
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

class SignupStep6Email : SignupStepFragmentV2(R.layout.fragment_signup_step6_email) {

    override val stepIndex = 6

    override val progressBar: ProgressBar?
        get() = view?.findViewById(ViewIds.progressBarStep)

    /**
     * Set false on the first click and set back to true when a check or the registration fails
     * (and for each new view), so a second tap can't start another submit while one is running.
     */
    var submitEnabled = true

    private fun bindObservers() {
        viewModel.errors.observe(viewLifecycleOwner) { error ->
            error?.let { showErrorDialog(it) }
        }
        // For INVALID_PASSWORD the message goes under the password field and the email field's
        // error is cleared, so only one field is marked. The observer above still shows the dialog
        // for the same error.
        viewModel.errors.filter { it == AuthError.INVALID_PASSWORD }.observe(viewLifecycleOwner) { error ->
            requireView().findViewById<TextInputLayout>(ViewIds.tilPassword).error = getString(error!!.messageRes)
            requireView().findViewById<TextInputLayout>(ViewIds.tilPassword).isCounterEnabled = true
            requireView().findViewById<TextInputLayout>(ViewIds.tilEmail).error = null
        }
        // Both email errors mark the email field and clear the password field, the mirror of the
        // password case.
        viewModel.errors.filter { it == AuthError.INVALID_EMAIL || it == AuthError.EXISTING_EMAIL }.observe(viewLifecycleOwner) { error ->
            requireView().findViewById<TextInputLayout>(ViewIds.tilEmail).error = getString(error!!.messageRes)
            requireView().findViewById<TextInputLayout>(ViewIds.tilPassword).error = null
        }
    }

    private fun proceed() {
        storeCredentials()
        viewLifecycleOwner.lifecycleScope.launch {
            // If canSubmit fails, the guard is reset so a later tap can submit. The button itself
            // stays disabled from the click until a text watcher enables it again.
            if (!viewModel.canSubmit()) {
                submitEnabled = true
                return@launch
            }
            val btn = requireView().findViewById<ProgressButton>(ViewIds.btnNextStep)
            btn.startLoading()
            val isValid = viewModel.submit()
            if (isValid) {
                registerUser()
            } else {
                // A failed submit blanks the label. The text watchers put the continue label back
                // once the user edits a field.
                btn.text = ""
                // allow submitting again
                submitEnabled = true
            }
            // registerUser only launches its own coroutine, so loading stops here before
            // registration has finished.
            btn.stopLoading()
        }
    }

    private fun registerUser() {
        // The device's ANDROID_ID is read once and handed to register.
        val androidId: String = Settings.Secure.getString(context?.contentResolver, Settings.Secure.ANDROID_ID)
        viewLifecycleOwner.lifecycleScope.launch {
            // Success leaves submitEnabled false, so no second submit can start while navigating
            // away. Failure allows another tap.
            if (viewModel.register(androidId)) {
                navigateNext()
            } else submitEnabled = true
        }
    }

    private fun storeCredentials() {
        // The fields are copied into the view model before any check, so canSubmit and submit see
        // the current input, and restoreCredentials can refill the fields later.
        val emailView = requireView().findViewById<TextInputEditText>(ViewIds.etEmail)
        viewModel.setEmail(emailView.text.toString())
        val passwordView = requireView().findViewById<TextInputEditText>(ViewIds.etPassword)
        viewModel.setPassword(passwordView.text.toString())
    }

    private fun restoreCredentials() {
        // Blank stored values are skipped, so an empty field is not overwritten with an empty
        // string.
        if (viewModel.email().isNotBlank()) {
            requireView().findViewById<TextInputEditText>(ViewIds.etEmail).setText(viewModel.email())
        }
        if (viewModel.password().isNotBlank()) {
            requireView().findViewById<TextInputEditText>(ViewIds.etPassword).setText(viewModel.password())
        }
    }

    private fun showErrorDialog(error: AuthError) {
        // If the fragment has no context, the dialog is skipped.
        val builder = AlertDialog.Builder(context ?: return, R.style.ThemeOverlay_MaterialComponents_Dialog_Alert).apply {
            setTitle(error.titleRes)
            setMessage(error.messageRes)
            setNegativeButton(R.string.back, null)
        }
        builder.show()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val toolbar = requireView().findViewById<Toolbar>(ViewIds.toolbarStep)
        ToolbarUtils.setupToolbar(toolbar)
        // The flag lives on the fragment and can outlast its view, so each new view starts able to
        // submit.
        submitEnabled = true
        val btn = requireView().findViewById<ProgressButton>(ViewIds.btnNextStep)
        btn.setOnClickListener {
            // The button is disabled on every tap, even when the guard rejects it.
            btn.isEnabled = false
            if (submitEnabled) {
                submitEnabled = false
                // An already registered user skips validation and registration. The fields are
                // still stored so the view model holds the latest input.
                if (viewModel.isRegistered()) {
                    storeCredentials()
                    navigateNext()
                } else {
                    proceed()
                }
            }
        }
        // Restoring runs before the text watchers are added, so filling the fields here does not
        // re-enable the button or reset its label.
        restoreCredentials()
        bindObservers()
        // Any edit to the email re-enables the button and restores its label after a failed submit
        // blanked it.
        requireView().findViewById<TextInputEditText>(ViewIds.etEmail).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                requireView().findViewById<ProgressButton>(ViewIds.btnNextStep).isEnabled = true
                requireView().findViewById<ProgressButton>(ViewIds.btnNextStep).text = getString(R.string.btn_continue)
            }
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) = Unit
        })
        // The same as the email watcher, for the password field.
        requireView().findViewById<TextInputEditText>(ViewIds.etPassword).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                requireView().findViewById<ProgressButton>(ViewIds.btnNextStep).isEnabled = true
                requireView().findViewById<ProgressButton>(ViewIds.btnNextStep).text = getString(R.string.btn_continue)
            }
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) = Unit
        })
    }
}
