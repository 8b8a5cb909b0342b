/*
 * Shows and edits the signed-in user's profile info, held in a Koin-provided UserInfoViewModel and
 * shown through data binding. onViewCreated sets up the toolbar save action, scroll-driven focus
 * clearing and the city selector, then observes two resources: myInfoResource for loading and
 * updateResult for saving. Saving goes through validateInput and then buildUpdateRequest, which
 * both read the view model's myInfoData. Both observers drive one shared progress overlay. Save
 * errors are mapped to AuthError and shown either on the username field or as a snackbar.
 */
package it.dorrozo.dating.view.user

import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isVisible
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController

import androidx.transition.TransitionManager

import com.selneria.app.R

import it.dorrozo.dating.ViewIds
import it.dorrozo.dating.databinding.FragmentUserInfoBinding
import it.dorrozo.dating.model.MyInfo
import it.dorrozo.dating.model.UpdateMyInfoRequest
import it.dorrozo.dating.net.ErrorMapper
import it.dorrozo.dating.viewmodel.Resource
import it.dorrozo.dating.viewmodel.UserInfoViewModel
import it.dorrozo.dating.util.ToolbarUtils
import it.dorrozo.dating.util.hideSoftKeyboard
import it.dorrozo.dating.util.showErrorSnackbar
import it.dorrozo.dating.util.showSnackbar
import it.dorrozo.dating.view.AuthError
import it.dorrozo.dating.view.custom.CitySelectorView
import it.dorrozo.dating.view.custom.ProgressOverlayView

import org.koin.androidx.viewmodel.ext.android.viewModel
import timber.log.Timber

class UserInfoFragment : Fragment(R.layout.fragment_user_info) {

    /**
     * Resolved lazily on the first provideViewModel call, so every method here shares one view
     * model instance.
     */
    private val viewModelLazy = viewModel<UserInfoViewModel>()

    private fun buildUpdateRequest(): UpdateMyInfoRequest {
        // requireNotNull throws IllegalArgumentException when the data, birthday or city is null.
        // validateInput runs first and rules out a null data value and a null city, but not a null
        // birthday.
        val info = requireNotNull(provideViewModel().myInfoData.value)
        return UpdateMyInfoRequest(
            info.username,
            requireNotNull(info.birthday),
            requireNotNull(info.city)
            , info.values
        )
    }

    private fun validateInput(): Boolean {
        // With no data loaded yet, validation fails quietly, so pressing save sends nothing.
        val info = provideViewModel().myInfoData.value ?: return false
        val usernamePattern = getString(R.string.regex_username).toRegex()
        // Checks run in order, so the missing-city toast only appears once the username matches
        // the pattern.
        return when {
            !usernamePattern.matches(info.username) -> {
                requireView().findViewById<EditText>(ViewIds.uinfoEtUsername).error =
                    getString(R.string.signup_validation_username_error)

                // A failed focus request is logged instead of crashing, and validation still
                // returns false.
                try {
                    requireView().findViewById<EditText>(ViewIds.uinfoEtUsername).requestFocus()
                } catch (e: IllegalStateException) {
                    Timber.e(e)
                } catch (e: NullPointerException) {
                    Timber.e(e)
                }
                false
            }
            info.city == null -> {
                Toast.makeText(requireContext(), R.string.error_city_not_selected, Toast.LENGTH_SHORT)
                    .show()
                false
            }
            else -> {
                true
            }
        }
    }


    /**
     * Assigned in onViewCreated, before either observer can read it.
     */
    private lateinit var binding: FragmentUserInfoBinding

    private fun setProgressVisible(visible: Boolean) {
        // The transition starts only when visibility actually changes, so repeated calls with the
        // same state do nothing.
        if (requireView().findViewById<ProgressOverlayView>(ViewIds.userInfoProgressOverlay).isVisible !=
            visible
        ) {
            TransitionManager.beginDelayedTransition(requireView().findViewById<ConstraintLayout>(ViewIds.uinfoCoordinator))
            requireView().findViewById<ProgressOverlayView>(ViewIds.userInfoProgressOverlay).isVisible =
                visible
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val toolbar = requireView().findViewById<Toolbar>(ViewIds.userProfileToolbar)
        ToolbarUtils.setupToolbar(toolbar)
        toolbar.inflateMenu(R.menu.user_profile_info)
        // Returning true marks the save item as handled even when validation fails; any other item
        // is left unhandled.
        toolbar.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.menu_user_profile_save -> {
                    requireActivity().hideSoftKeyboard()
                    if (validateInput()) {
                        provideViewModel().updateMyInfo(buildUpdateRequest())
                    }
                    true
                }
                else -> {
                    false
                }
            }
        }
        requireView().findViewById<NestedScrollView>(ViewIds.nsvUserInfo)
            .setOnScrollChangeListener(NestedScrollView.OnScrollChangeListener { v, scrollX, scrollY, oldScrollX, oldScrollY ->
                when {
                    // Scrolling clears focus from the username field, or the about-me field if the
                    // username field isn't focused. Only one field is cleared per scroll event.
                    requireView().findViewById<EditText>(ViewIds.uinfoEtUsername)?.hasFocus() == true -> {
                        requireView().findViewById<EditText>(ViewIds.uinfoEtUsername)?.clearFocus()
                    }
                    requireView().findViewById<EditText>(ViewIds.uinfoEtAboutMe)?.hasFocus() == true -> {
                        requireView().findViewById<EditText>(ViewIds.uinfoEtAboutMe)?.clearFocus()
                    }
                }
            })

        requireView().findViewById<CitySelectorView>(ViewIds.uinfoCitySelector)
            .apply {
                // The selector's work is tied to the view lifecycle scope, so it stops when the
                // view is destroyed.
                coroutineScope = viewLifecycleOwner.lifecycleScope
                provider = provideViewModel().cityProvider
            }

        binding = FragmentUserInfoBinding.bind(view).apply {
            // Lets bound LiveData expressions update only while the view is alive.
            lifecycleOwner = viewLifecycleOwner
        }

        // While reloading after an earlier failure, the stale error is delivered once on observe; skip it.
        var skipNextError = false
        // The overlay is shown up front and stays until the first resource arrives. After that,
        // each resource's loading state decides it.
        setProgressVisible(true)
        val current = provideViewModel().myInfoResource.value
        // A reload is triggered here only when the last known state was an error. A null or
        // successful state is observed as it is.
        if(current != null && current.isError()) {
            provideViewModel().reloadMyInfo()
            skipNextError = true
        }
        provideViewModel().myInfoResource.observe(viewLifecycleOwner) { resource: Resource<MyInfo>? ->
            resource ?: return@observe
            setProgressVisible(resource.isLoading())
            when {
                resource.isSuccess() -> {
                    // The view model is attached on the first success only, so later successes
                    // don't rebind the layout.
                    if (binding.viewmodel == null) {
                        binding.viewmodel = provideViewModel()
                    }
                }
                resource.isError() -> {
                    if(skipNextError) {
                        skipNextError = false
                        return@observe
                    }
                    AlertDialog.Builder(requireContext(), R.style.ThemeOverlay_MaterialComponents_Dialog_Alert)
                        .apply {
                            setIcon(R.drawable.ic_error_outline_24dp)
                            setTitle(R.string.alert_error_title)
                            setMessage(R.string.error_data_not_loaded)
                            setPositiveButton(R.string.back) { dialog, which ->
                                dialog.dismiss()
                                // Navigation failures are swallowed, leaving the dialog dismissed
                                // and the user on this screen.
                                runCatching {
                                    this@UserInfoFragment.findNavController().popBackStack()
                                }
                            }
                        }
                        .show()
                }
                else -> {
                    // ignore
                }
            }
        }

        // Reports the outcome of updateMyInfo calls and shares the progress overlay with the
        // loading observer.
        provideViewModel().updateResult.observe(viewLifecycleOwner) { resource: Resource<Unit>? ->
            resource ?: return@observe
            setProgressVisible(resource.isLoading())
            when {
                resource.isSuccess() -> {
                    showSnackbar(view.findViewById<ConstraintLayout>(ViewIds.uinfoCoordinator),
                        getString(R.string.user_info_changes_saved))
                }
                resource.isError() -> {
                    // Turns the exception into an error code, then into an AuthError, which picks
                    // the feedback. For example, an EXISTING_USERNAME code marks the username
                    // field instead of showing a snackbar.
                    ErrorMapper.errorCodeOf(resource.exception)
                            .let(AuthError.Companion::fromCode)
                            .let(::showFeedbackMessage)
                }
                else ->  {
                    // ignore
                }
            }

        }
    }

    private fun showFeedbackMessage(feedback: AuthError) {
        when (feedback) {
            // The three username errors put their message on the username field and try to focus
            // it.
            AuthError.INVALID_USERNAME,
            AuthError.EXISTING_USERNAME,
            AuthError.FORBIDDEN_USERNAME -> {
                requireView().findViewById<EditText>(ViewIds.uinfoEtUsername).error = getString(feedback.messageRes)
                runCatching {
                    requireView().findViewById<EditText>(ViewIds.uinfoEtUsername).requestFocus()
                }
            }
            // UNKNOWN gets a generic "not saved" message. Every other error shows its own
            // messageRes in a snackbar.
            AuthError.UNKNOWN -> {
                showErrorSnackbar(requireView().findViewById<ConstraintLayout>(ViewIds.uinfoCoordinator),
                    getString(R.string.user_info_changes_not_saved))
            }
            else -> {
                showErrorSnackbar(requireView().findViewById<ConstraintLayout>(ViewIds.uinfoCoordinator),
                    getString(feedback.messageRes))
            }
        }
    }

    private fun provideViewModel(): UserInfoViewModel = viewModelLazy.value
}
