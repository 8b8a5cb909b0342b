/*
 * Gender step of signup: the checked radio button is turned into a numeric code, stored in the
 * shared view model and validated before moving on, with a snackbar on failure. When the view is
 * created, the toolbar and next button are set up and any code already in the view model is put
 * back into the radio group.
 */
package it.dorrozo.dating.view.access.signup

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.RadioGroup
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import com.selneria.app.R
import it.dorrozo.dating.ViewIds
import it.dorrozo.dating.util.ToolbarUtils
import it.dorrozo.dating.util.showErrorSnackbar

class SignupStep1GenderFragment : SignupStepFragmentV2(R.layout.fragment_signup_step1_gender) {

    override val stepIndex = 2
    override val progressBar: ProgressBar?
        get() = view?.findViewById(ViewIds.progressBarStep)

    /** Mapping radio → gender code Dating App (1=Uomo, 2=Donna) */
    private val genderCodes = mapOf(
        R.id.rbMan to 1,
        R.id.rbWoman to 2
    )

    /**
     * Returns null when nothing is checked, since checkedRadioButtonId is then -1 and the map has
     * no such key; with rbWoman checked it returns 2.
     */
    private fun selectedGenderCode(): Int? {
        val rg = requireView().findViewById<RadioGroup>(ViewIds.rgGender)
        return genderCodes[rg.checkedRadioButtonId]
    }

    private fun proceed() {
        // Stored even when null, so validation always judges the current selection rather than an
        // older one.
        viewModel.gender = selectedGenderCode()
        if (viewModel.isGenderValid()) {
            navigateNext()
        } else {
            showError()
        }
    }

    private fun restoreSelection() {
        // Hand-written inverse of genderCodes that must change along with it; null leaves the
        // group untouched and codes other than 1 and 2 check nothing.
        viewModel.gender?.let { code ->
            when (code) {
                1 -> requireView().findViewById<RadioGroup>(ViewIds.rgGender).check(R.id.rbMan)
                2 -> requireView().findViewById<RadioGroup>(ViewIds.rgGender).check(R.id.rbWoman)
            }
        }
    }

    private fun showError() {
        val root = requireView().findViewById<ConstraintLayout>(ViewIds.root)
        showErrorSnackbar(root, getString(R.string.signup_step1_error))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val toolbar = requireView().findViewById<Toolbar>(ViewIds.toolbarStep)
        ToolbarUtils.setupToolbar(toolbar)

        requireView().findViewById<Button>(ViewIds.btnNextStep).setOnClickListener { proceed() }

        // Runs last so a gender kept in the view model from an earlier visit to this step shows up
        // in the freshly inflated view.
        restoreSelection()
    }
}
