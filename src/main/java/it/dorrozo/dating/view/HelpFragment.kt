/*
 * Builds the help screen. On view creation it sets up the toolbar, shows the app's version name
 * and switches the subscription controls based on viewModel.isSubscribed(). Subscribed users see
 * the manage-subscription button and a hint, and the delete-account button is disabled. Other
 * users get the delete-account button wired to a confirmation dialog. Only one of the two setup
 * methods runs per view creation, so only the button that can be used gets a click listener, while
 * the terms and privacy buttons always open their string-resource URLs through BrowserUtils.
 */
package it.dorrozo.dating.view

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import com.selneria.app.BuildConfig
import com.selneria.app.R
import it.dorrozo.dating.ViewIds
import it.dorrozo.dating.util.AccountUtils
import it.dorrozo.dating.util.BrowserUtils
import it.dorrozo.dating.util.ToolbarUtils
import it.dorrozo.dating.viewmodel.HelpViewModel
import org.koin.androidx.viewmodel.ext.android.viewModel

class HelpFragment : Fragment(R.layout.fragment_help) {

    private val viewModel: HelpViewModel by viewModel()

    private fun setupDeleteAccountButton() {
        val button = requireView().findViewById<Button>(ViewIds.btnHelpDeleteAccount)
        button.setOnClickListener {
            val context = it.context
            // The dialog takes its context from the clicked view and uses the Material alert
            // overlay theme; nothing happens to the account until the positive button is pressed.
            val dialogBuilder = AlertDialog.Builder(context,
                R.style.ThemeOverlay_MaterialComponents_Dialog_Alert)
            dialogBuilder.setTitle(R.string.help_delete_account)
            dialogBuilder.setMessage(R.string.help_delete_account_dialog_text)
            dialogBuilder.apply {
                // Confirming deletes the account through AccountUtils with the view model's
                // session manager, then clears the session and finishes the host activity; because
                // activity is nullable, finish is skipped if the fragment is no longer attached.
                setPositiveButton(R.string.proceed) { _, _ ->
                    AccountUtils.deleteAccount(viewModel.sessionManager(), requireContext())
                    viewModel.clearSession()
                    activity?.finish()
                }
                // A null listener means the back button only dismisses the dialog.
                setNegativeButton(R.string.back, null)
            }
            dialogBuilder.show()
        }
    }

    private fun setupManageSubButton() {
        val button = requireView().findViewById<Button>(ViewIds.btnHelpManageSub)
        button.setOnClickListener {
            // The subscription handling is passed to AccountUtils along with the session manager
            // and the current context.
            AccountUtils.manageSubscription(viewModel.sessionManager(), requireContext())
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val toolbar = requireView().findViewById<Toolbar>(ViewIds.helpToolbar)
        ToolbarUtils.setupToolbar(toolbar)
        val tvVersion = requireView().findViewById<TextView>(ViewIds.tvVersion)
        tvVersion.text = BuildConfig.VERSION_NAME
        // Both branches set the same four views to opposite states, so the screen stays consistent
        // either way; deletion is blocked while subscribed, and the hint text is shown to say so.
        if (viewModel.isSubscribed()) {
            requireView().findViewById<View>(ViewIds.divider6).visibility = View.VISIBLE
            requireView().findViewById<Button>(ViewIds.btnHelpManageSub).visibility = View.VISIBLE
            requireView().findViewById<Button>(ViewIds.btnHelpDeleteAccount).isEnabled = false
            requireView().findViewById<TextView>(ViewIds.tvDeleteAccountDisabledHint).visibility = View.VISIBLE
            setupManageSubButton()
        } else {
            requireView().findViewById<View>(ViewIds.divider6).visibility = View.GONE
            requireView().findViewById<Button>(ViewIds.btnHelpManageSub).visibility = View.GONE
            requireView().findViewById<Button>(ViewIds.btnHelpDeleteAccount).isEnabled = true
            requireView().findViewById<TextView>(ViewIds.tvDeleteAccountDisabledHint).visibility = View.GONE
            setupDeleteAccountButton()
        }
        requireView().findViewById<Button>(ViewIds.btnHelpTos).setOnClickListener {
            BrowserUtils.openUrl(requireContext(), getString(R.string.url_tos))
        }
        requireView().findViewById<Button>(ViewIds.btnHelpPp).setOnClickListener {
            BrowserUtils.openUrl(requireContext(),  getString(R.string.url_privacy))
        }
    }
}
