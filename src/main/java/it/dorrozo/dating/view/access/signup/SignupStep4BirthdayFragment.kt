/*
 * Signup step 4 collects the birthday from a date selector, stores it in the shared signup view
 * model, validates it and moves to the next step only when it passes. When the view is created,
 * any birthday already held by the view model is put back into the selector. The view model's
 * birthday errors are shown on the selector for as long as the view lives. A date the selector
 * itself cannot read is reported right away, and the view model is left as it was.
 */
package it.dorrozo.dating.view.access.signup

import android.os.Bundle
import android.view.View

import androidx.lifecycle.Observer

import com.selneria.app.R
import it.dorrozo.dating.util.ToolbarUtils
import it.dorrozo.dating.util.filter
import it.dorrozo.dating.view.AuthError
import it.dorrozo.dating.view.custom.DateString
import kotlinx.android.synthetic.main.fragment_signup_step4_birthday.*

class SignupStep4BirthdayFragment : SignupStepFragmentV2(R.layout.fragment_signup_step4_birthday) {

    override val stepIndex = 4

    override val progressBar get() = progressBarStep

    private fun observeBirthdayErrors() {
        // Only INVALID_BIRTHDAY errors get through the filter, so `it` is never null here; the
        // observer is bound to the view lifecycle and stops when the view is destroyed.
        viewModel.errors.filter { it == AuthError.INVALID_BIRTHDAY }.observe(viewLifecycleOwner, Observer {
            dateSelectorView.setError(getString(it!!.messageRes))
        })
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        ToolbarUtils.setupToolbar(toolbarStep)
        btnNextStep.setOnClickListener {
            submitBirthday()
        }

        // restore state
        restoreDateString()

        // showing birthday validation errors
        observeBirthdayErrors()

        // focus the input field
        requestFocusOnView(dateSelectorView)
    }

    private fun restoreDateString() {
        val dateString = viewModel.birthday
        if (dateString.isNotBlank()) {
            // If the selector throws on a stored value it rejects, runCatching drops the error, so
            // the field stays empty and the screen still opens.
            runCatching {
                dateSelectorView.dateString = dateString
            }
        }
    }

    private fun submitBirthday() {
        // Reading dateString throws InvalidInputException for input that is not a full date; the
        // early return then keeps that text out of the view model.
        val dateString = try {
            dateSelectorView.dateString
        } catch (e: DateString.InvalidInputException) {
            this.dateSelectorView.setErrorFromResource(
                R.string.signup_validation_invalid_birthday, e)
            return
        }

        viewModel.birthday = dateString
        // When validation fails the user stays on this step.
        if (viewModel.validateBirthday()) {
            this.navigateNext()
        }
    }
}
