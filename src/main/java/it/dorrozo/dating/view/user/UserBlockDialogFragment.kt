/*
 * Asks the user to confirm blocking another user, runs the block call and reports the outcome to a
 * calling fragment when the dialog closes. The positive button starts doBlock, which shows a
 * progress bar and awaits userService.block in a coroutine tied to the view. The reply switches
 * the dialog to a success or an error state with new button actions. The result field starts as
 * cancelled, turns OK only on success, survives recreation through the saved state, and is passed
 * on in onDismiss.
 */
package it.dorrozo.dating.view.user

import android.app.Activity
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.lifecycleScope
import androidx.transition.TransitionManager
import com.selneria.app.R
import it.dorrozo.dating.model.User
import it.dorrozo.dating.net.ApiError
import it.dorrozo.dating.net.ApiSuccess
import it.dorrozo.dating.viewmodel.UserService
import kotlinx.android.synthetic.main.dialog_fragment_user_block.*
import kotlinx.coroutines.launch
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.KoinComponent

class UserBlockDialogFragment : DialogFragment(), KoinComponent {

    companion object {
        private const val KEY_USER = "user"

        fun launch(fragmentManager: FragmentManager, user: User) {
            val fragment = UserBlockDialogFragment()
                    .apply {
                        arguments = bundleOf(KEY_USER to user)
                    }
            fragment.show(fragmentManager, null)
        }
    }

    /**
     * Read lazily from the arguments set in launch; requireNotNull throws if they hold no user.
     */
    private val user: User by lazy { requireNotNull(requireArguments().getParcelable<User>(KEY_USER)) }

    private var result: Int = Activity.RESULT_CANCELED

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_fragment_user_block, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        if (savedInstanceState != null) {
            // Restores an earlier success so a dialog rebuilt after recreation still reports OK on
            // dismiss.
            result = savedInstanceState.getInt("result", Activity.RESULT_CANCELED)
        }

        btnNegative.setOnClickListener { dismiss() }
        btnPositive.setOnClickListener { doBlock() }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putInt("result", result)
        super.onSaveInstanceState(outState)
    }

    private val userService: UserService by viewModel()

    private fun doBlock() {
        TransitionManager.beginDelayedTransition(view as ViewGroup)

        tvResult.visibility = View.INVISIBLE
        progressBar.visibility = View.VISIBLE
        tvMessage.visibility = View.INVISIBLE

        // The coroutine is bound to the view's lifecycle, so it is cancelled if the view goes away
        // before the reply.
        viewLifecycleOwner.lifecycleScope.launch {
            when (userService.block(user)) {
                is ApiSuccess -> showSuccess()
                is ApiError -> showError()
            }
        }
    }

    private fun showError() {
        TransitionManager.beginDelayedTransition(view as ViewGroup)

        progressBar.visibility = View.INVISIBLE
        tvResult.setText(R.string.error_generic_text)
        tvResult.visibility = View.VISIBLE

        // The error state reuses both buttons: the negative one retries the block, the positive
        // one closes.
        btnNegative.setText(R.string.action_retry)
        btnNegative.setOnClickListener {
            doBlock()
        }

        btnPositive.setText(R.string.button_close)
        btnPositive.setOnClickListener {
            dismiss()
        }
    }

    private fun showSuccess() {
        result = Activity.RESULT_OK

        TransitionManager.beginDelayedTransition(view as ViewGroup)

        progressBar.visibility = View.INVISIBLE
        tvResult.setText(R.string.profile_block_user_success)
        tvResult.visibility = View.VISIBLE

        // After a block there is nothing to retry or cancel, so only the close button remains.
        btnNegative.visibility = View.GONE
        btnPositive.setText(R.string.button_close)
        btnPositive.setOnClickListener {
            dismiss()
        }
    }

    override fun onDismiss(dialog: DialogInterface) {
        // Reports under request code 11, to the target fragment if set or else the parent; a
        // dialog closed without success reports RESULT_CANCELED.
        super.onDismiss(dialog)
        (targetFragment ?: parentFragment)?.onActivityResult(11, result, null)
    }

}
