/*
 * Shows a bottom-sheet menu with the signed-in user's picture, name and subscription state, and
 * sends menu taps through the activity's navigation graph. onViewCreated reads the session user
 * once; without one the sheet closes before anything is bound, otherwise it wires the menu, binds
 * the profile and then the account state. bindPhotoStatus runs after bindProfile, so it can
 * replace the thumbnail and badge they set. Logout clears the database, session and pending HTTP
 * calls before navigating.
 */
package it.dorrozo.dating.view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.navigation.findNavController
import com.selneria.app.R
import it.dorrozo.dating.analytics.AnalyticsEventNames
import it.dorrozo.dating.analytics.ScreenTracker
import it.dorrozo.dating.media.ImageLoader
import it.dorrozo.dating.model.Photo
import it.dorrozo.dating.model.SessionUser
import it.dorrozo.dating.model.room.AppDatabase
import it.dorrozo.dating.AppNavigation
import it.dorrozo.dating.session.SessionManager
import it.dorrozo.dating.util.AccountUtils
import it.dorrozo.dating.viewmodel.HomeViewModel
import kotlinx.android.synthetic.main.fragment_user_menu.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import org.koin.android.ext.android.get
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.parameter.parametersOf

class UserMenuFragment : RoundedSheetDialogFragment() {

    private val sessionManager by inject<SessionManager>()

    private val appDatabase: AppDatabase by inject()

    private val viewModel by viewModel<HomeViewModel>()

    /**
     * The loader is built with the view's lifecycle owner, so it can only be resolved after the
     * view exists; its first use is in bindProfile, inside onViewCreated.
     */
    private val imageLoader by inject<ImageLoader> { parametersOf(viewLifecycleOwner) }

    /**
     * Found through the activity by host id, not through this sheet's own view, and resolved on
     * first use.
     */
    private val navController by lazy {
        requireActivity().findNavController(R.id.navHostMain)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_user_menu, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val user = sessionManager.currentUser()
        // With no session user the sheet closes and returns early, so no view is bound to missing
        // data.
        if (null == user) {
            dismiss()
            return
        }

        setupNavigation()
        bindProfile(user)
        bindAccountState(user)
    }

    private fun performLogout() {
        // Local data and the session are reset before navigating away, so the next screen starts
        // without them. The tables are cleared off the main thread, in the activity's scope, which
        // outlives this sheet.
        val navController = this.navController
        requireActivity().lifecycleScope.launch {
            withContext(Dispatchers.IO) { appDatabase.clearAllTables() }
            sessionManager.clearSession()
            get<OkHttpClient>().dispatcher().cancelAll()
            // The sheet is dismissed before navigating, using the controller captured before
            // launch.
            dismiss()
            navController.navigate(AppNavigation.logoutDirections())
        }
    }

    private fun setupNavigation() {
        profileNavView.setNavigationItemSelectedListener {
            // Logout is handled apart; any other item id is passed straight to navigate, so each
            // menu id must be a destination or action in the graph. Returning true marks the item
            // as selected.
            if (it.itemId == R.id.menu_profile_logout) {
                performLogout()
                return@setNavigationItemSelectedListener true
            }

            navController.navigate(it.itemId)
            true
        }
    }

    private fun bindSubscriptionState(user: SessionUser) {
        tvProfileSubEnd.setVisibility(View.VISIBLE)
        btnProfileCta.setVisibility(View.GONE)
        ivProfileBadge.setVisibility(View.VISIBLE)
        tvProfileStatus.setText(R.string.premium)
        tvProfileStatus.setTextColor(ContextCompat.getColor(requireContext(), R.color.secondary))
        // Status 5 hides the end date; any other status shows it, with subEndMillis passed as the
        // format argument of profile_sub_end.
        if (sessionManager.accountInfo().accountStatus == 5) tvProfileSubEnd.setVisibility(View.GONE)
        else tvProfileSubEnd.apply {
            visibility = View.VISIBLE
            text = getString(R.string.profile_sub_end, user.subEndMillis)
        }
    }

    private fun bindProfile(user: SessionUser) {
        imageLoader.load(user.photo.thumb, ivUserMenuProfilePic) {
            placeholder(2131231029)
            error(R.drawable.image_error)
            circleCrop()
        }
        ivUserMenuProfilePic.setOnClickListener {
            navController.navigate(R.id.action_userMenuFragment_to_userAlbumFragment)
        }
        tvUserMenuUsername.setText(user.username)

        bindPhotoStatus(user.photo)
    }

    private fun bindAccountState(user: SessionUser) {
        // Whichever branch runs, bindPhotoStatus follows and may override its badge. For example,
        // a non-premium user's badge is hidden first, then shown again at level 2 if the photo
        // status is -1.
        if (sessionManager.isPremium()) {
            bindSubscriptionState(user)
        } else {
            bindUnsubscribedState(user)
        }

        bindPhotoStatus(user.photo)
    }

    private fun bindUnsubscribedState(user: SessionUser) {
        tvProfileSubEnd.setVisibility(View.GONE)
        btnProfileCta.setVisibility(View.VISIBLE)
        ivProfileBadge.setVisibility(View.GONE)

        // Status 2 makes the button open subscription management; any other status gives a tracked
        // click that opens the premium purchase screen.
        if (user.accountStatus == 2) {
            btnProfileCta.setText(R.string.help_manage_subscription)
            btnProfileCta
                .setOnClickListener { AccountUtils.manageSubscription(sessionManager, requireContext()) }
        } else {
            btnProfileCta.apply {
                ScreenTracker.setTrackedOnClickListener(this, AnalyticsEventNames.premium.eventName()) {
                    navController.navigate(R.id.action_global_premiumPurchaseFragment)
                }
            }
        }
    }

    private fun bindPhotoStatus(photo: Photo) {
        // Only status -1 changes anything here; every other status leaves the earlier binding as
        // it was.
        if (photo.status != -1) return
        ivProfileBadge.setVisibility(View.VISIBLE)
        // Sets which level of the badge drawable is drawn.
        ivProfileBadge.setImageLevel(2)

        // A dummy address is loaded so that only the error drawable is shown
        imageLoader.load(
            "aaaa",
            ivUserMenuProfilePic
        ) {
            // This load replaces the thumbnail; the gender picks which error drawable is shown.
            if (viewModel.gender == 2) {
                error(2131231000)
            } else {
                error(2131231001)
            }

            circleCrop()
        }
    }
}
