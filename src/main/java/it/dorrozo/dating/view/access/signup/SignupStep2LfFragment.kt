/*
 * Step asking which gender the user is looking for: it reads the same radio group id as the gender
 * step, maps the choice to its own code, stores it in the shared view model and validates it
 * before navigating on. When validation fails it shows an error snackbar, and when the view is
 * created it restores any earlier choice.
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

class SignupStep2LfFragment : SignupStepFragmentV2(R.layout.fragment_signup_step2_lf) {

    override val stepIndex = 1
    override val progressBar: ProgressBar?
        get() = view?.findViewById(ViewIds.progressBarStep)

    /** Mapping radio → lookingFor code Dating App (1=Donna, 2=Uomo) */
    private val lookingForCodes = mapOf(
        R.id.rbMan to 2,
        R.id.rbWoman to 1
    )

    /**
     * Note the reversed codes compared with the gender step: rbMan gives 2 and rbWoman gives 1,
     * while an unchecked group (-1) gives null.
     */
    private fun selectedLookingForCode(): Int? {
        val rg = requireView().findViewById<RadioGroup>(ViewIds.rgGender)
        return lookingForCodes[rg.checkedRadioButtonId]
    }

    private fun proceed() {
        // The code is written even when null, so an earlier value cannot pass validation for a now
        // empty selection.
        viewModel.lookingFor = selectedLookingForCode()
        if (viewModel.isLookingForValid()) {
            navigateNext()
        } else {
            showError()
        }
    }

    private fun restoreSelection() {
        // Must stay the inverse of lookingForCodes: 1 checks rbWoman and 2 checks rbMan; null or
        // any other value leaves the group as inflated.
        viewModel.lookingFor?.let { code ->
            when (code) {
                1 -> requireView().findViewById<RadioGroup>(ViewIds.rgGender).check(R.id.rbWoman)
                2 -> requireView().findViewById<RadioGroup>(ViewIds.rgGender).check(R.id.rbMan)
            }
        }
    }

    private fun showError() {
        val root = requireView().findViewById<ConstraintLayout>(ViewIds.root)
        showErrorSnackbar(root, getString(R.string.signup_step2_error))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val toolbar = requireView().findViewById<Toolbar>(ViewIds.toolbarStep)
        ToolbarUtils.setupToolbar(toolbar)

        requireView().findViewById<Button>(ViewIds.btnNextStep).setOnClickListener { proceed() }

        restoreSelection()
    }
}
