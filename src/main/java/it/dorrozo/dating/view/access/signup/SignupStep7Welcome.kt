/*
 * Shows the last signup step: a welcome title chosen by gender, a legal notice with privacy and
 * terms links, and a complete button. The button registers the user unless they are already
 * registered, then navigates to nextStep. The view model is taken from the signup navigation
 * graph's back stack entry, so this step reads the data gathered by the earlier steps. Errors from
 * the view model are shown as dialogs.
 */
package it.dorrozo.dating.view.access.signup

import android.os.Bundle
import android.provider.Settings
import android.text.Spannable
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.text.toSpannable
import androidx.navigation.fragment.findNavController
import com.selneria.app.R
import it.dorrozo.dating.ViewIds
import it.dorrozo.dating.util.CustomTabUrlSpan
import androidx.lifecycle.lifecycleScope
import it.dorrozo.dating.util.ToolbarUtils
import it.dorrozo.dating.view.AuthError
import it.dorrozo.dating.view.custom.ProgressButton
import it.dorrozo.dating.viewmodel.SignupFlowViewModel
import kotlinx.coroutines.launch
import org.koin.android.ext.android.getKoin
import org.koin.androidx.viewmodel.koin.getViewModel

class SignupStep7Welcome : SignupStepFragmentV2(R.layout.fragment_signup_step7_welcome) {

    override val stepIndex = 7

    // Share the view model of the signup nav graph back stack entry
    override val viewModel: SignupFlowViewModel by lazy(LazyThreadSafetyMode.NONE) {
        // Scoping to the nav_graph_signup entry shares one SignupFlowViewModel across the graph.
        // NavController throws if that graph is not on the back stack when the property is first
        // read.
        val owner = findNavController().getViewModelStoreOwner(R.id.nav_graph_signup)
        getKoin().getViewModel(owner, SignupFlowViewModel::class, null, null)
    }

    /**
     * This step shows no step progress bar.
     */
    override val progressBar: ProgressBar?
        get() = null

    private fun observeErrors() {
        viewModel.errors.observe(viewLifecycleOwner) { error ->
            error?.let { showErrorDialog(it) }
        }
    }

    private fun navigateToNext() {
        findNavController().navigate(SignupNavDirections.nextStep())
    }

    private fun registerUser() {
        val androidId: String = Settings.Secure.getString(context?.contentResolver, Settings.Secure.ANDROID_ID)
        // stopLoading runs once register returns, on success or failure. Failures reach the user
        // through the errors observer, not here.
        viewLifecycleOwner.lifecycleScope.launch {
            val button = requireView().findViewById<ProgressButton>(ViewIds.btnComplete)
            button.startLoading()
            if (viewModel.register(androidId)) {
                navigateToNext()
            }
            button.stopLoading()
        }
    }

    private fun setupLegalText() {
        // build legal text
        val privacyText = getString(R.string.signup_agree_privacy_link).toSpannable().also {
            // Each span covers the whole link string, from 0 to its length, so the entire phrase
            // opens the URL.
            it.setSpan(
                CustomTabUrlSpan(getString(R.string.url_privacy)),
                0,
                it.length,
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE
            )
        }
        val tosText = getString(R.string.signup_agree_tos_link).toSpannable().also {
            it.setSpan(
                CustomTabUrlSpan(getString(R.string.url_tos)),
                0,
                it.length,
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE
            )
        }
        requireView().findViewById<TextView>(ViewIds.tvLastStepText).apply {
            // expandTemplate fills ^1, ^2 and ^3 in the resource template with the app name and
            // the two spanned links, keeping their spans in the result.
            text = TextUtils.expandTemplate(
                getText(R.string.signup_last_step_text),
                getString(R.string.app_name),
                privacyText,
                tosText
            )
            // Without LinkMovementMethod the TextView does not pass clicks to the URL spans.
            movementMethod = LinkMovementMethod.getInstance()
        }
    }

    private fun showWelcomeTitle() {
        // Any value other than 2, including unset values, gets the male greeting.
        // gender value 2 gets the female greeting
        when (viewModel.gender()) {
            2 -> {
                requireView().findViewById<TextView>(ViewIds.tvLastStepTitle).setText(R.string.welcome_female)
            }
            else -> {
                requireView().findViewById<TextView>(ViewIds.tvLastStepTitle).setText(R.string.welcome_male)
            }
        }
    }

    private fun showErrorDialog(error: AuthError) {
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
        showWelcomeTitle()
        setupLegalText()
        requireView().findViewById<ProgressButton>(ViewIds.btnComplete).setOnClickListener {
            viewModel.apply {
                // A user who is already registered goes straight on without calling register
                // again.
                if (isRegistered()) {
                    navigateToNext()
                } else {
                    registerUser()
                }
            }
        }
        // Error observation is tied to viewLifecycleOwner, so it stops when this view is
        // destroyed.
        observeErrors()
    }
}
