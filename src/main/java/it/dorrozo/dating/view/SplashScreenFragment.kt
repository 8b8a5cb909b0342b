/*
 * Decides where the app goes at launch and runs the whole sequence in one coroutine tied to the
 * fragment's lifecycle. It first checks Google Play services and then applies any email
 * confirmation link in the intent. Next it either opens the main screen directly or asks the view
 * model to verify the user. From the verification result it builds a list of directions, which it
 * navigates in list order.
 */
package it.dorrozo.dating.view

import android.os.Bundle
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.navigation.NavDirections
import androidx.navigation.fragment.findNavController
import com.google.android.gms.common.GoogleApiAvailability
import com.selneria.app.R
import it.dorrozo.dating.session.SessionManager
import it.dorrozo.dating.model.NotificationMapper
import it.dorrozo.dating.util.ConfirmationLink
import it.dorrozo.dating.util.IntentLinkParser
import it.dorrozo.dating.util.PromoLink
import it.dorrozo.dating.viewmodel.SessionRepository
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext
import org.koin.androidx.viewmodel.ext.android.viewModel
import timber.log.Timber

class SplashScreenFragment :
    Fragment(R.layout.fragment_splash_screen) {
    private val viewModel: SessionRepository by viewModel()

    /**
     * Maps the activity's intent action to a start screen. The message action opens the chat list,
     * and the request, like, match and visit actions open notifications. Anything else, including
     * a missing activity or action, uses actionAny's default target.
     */
    private fun pickLaunchDestination(): NavDirections {
        return when (activity?.intent?.action) {
            "com.selneria.app.ACTION_MESSAGE" -> SplashScreenFragmentDirections.actionAny(R.id.chatListFragment)
            "com.selneria.app.ACTION_REQUEST" -> SplashScreenFragmentDirections.actionAny(R.id.notificationsFragment)
            "com.selneria.app.ACTION_LIKE" -> SplashScreenFragmentDirections.actionAny(R.id.notificationsFragment)
            "com.selneria.app.ACTION_MATCH" -> SplashScreenFragmentDirections.actionAny(R.id.notificationsFragment)
            "com.selneria.app.ACTION_VISIT" -> SplashScreenFragmentDirections.actionAny(R.id.notificationsFragment)
            else -> SplashScreenFragmentDirections.actionAny()
        }
    }

    /**
     * Suspends until the Play services resolution task finishes and returns true when it succeeds.
     * On failure, ensureActive rethrows this coroutine's own cancellation, so false covers only a
     * cancelled task while the screen is still active.
     */
    suspend fun checkPlayServices(): Boolean {
        return kotlin.runCatching {
            GoogleApiAvailability.getInstance()
                .makeGooglePlayServicesAvailable(requireActivity())
                .await()
            true
        }
            .getOrElse { t ->
                // This coroutine's own cancellation (the screen going away) is passed on.
                currentCoroutineContext().ensureActive()
                Timber.e(t)
                // only a cancelled resolution counts as unavailable
                t !is CancellationException
            }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        lifecycleScope
            .launch {
                val destinations = mutableListOf<NavDirections>()

                // Without Play services the activity is closed and nothing else runs, not even the
                // email confirmation.
                if (!checkPlayServices()) {
                    context?.run {
                        Toast.makeText(
                            this,
                            R.string.error_play_services_not_available,
                            Toast.LENGTH_SHORT
                        )
                            .show()
                    }
                    activity?.finish()
                    return@launch
                }

                // Runs only when the parser yields a ConfirmationLink. The Boolean that
                // handleEmailConfirmation returns is ignored here; only its toast is seen.
                activity?.intent?.run {
                    IntentLinkParser.parse(this, ConfirmationLink::class)
                }?.run {
                    handleEmailConfirmation(link = this.link)
                }

                // When verification is skipped, the main screen opens after a pause and the
                // destination list stays unused.
                if (!viewModel.shouldSkipVerification()) {
                    val verificationResult = viewModel.verifyUser()
                    Timber.d("verified user")
                    when (verificationResult) {
                        is SessionManager.VerificationResult.Verified -> {

                            // For example, the like action plus an accepted promo gives two
                            // entries, notifications and then a purchase screen, navigated in that
                            // order.
                            destinations.add(pickLaunchDestination())

                            ifHandledPromo {
                                // requireNotNull throws if the view model has no current user,
                                // which ends this coroutine. Subscribed users get the credit
                                // purchase screen and others get the premium one.
                                destinations += if (NotificationMapper.isSubscribed(user = requireNotNull(viewModel.currentUser()))) {
                                    SplashScreenFragmentDirections.creditPurchaseAny()
                                } else {
                                    SplashScreenFragmentDirections.premiumPurchaseAny()
                                }
                            }
                        }
                        is SessionManager.VerificationResult.Pending -> {
                            destinations.add(
                                SplashScreenFragmentDirections.verifiedAny(
                                    email = verificationResult.email,
                                )
                            )
                        }
                        is SessionManager.VerificationResult.Rejected -> {
                            destinations.add(
                                SplashScreenFragmentDirections.mainAny()
                            )
                        }
                        is SessionManager.VerificationResult.Incomplete -> {
                            destinations.add(
                                SplashScreenFragmentDirections.loginAny()
                            )
                        }
                    }
                } else {
                    delay(500)

                    kotlin.runCatching {
                        findNavController().navigate(SplashScreenFragmentDirections.mainAny())
                    }
                        .onFailure { t ->
                            Timber.e(t)
                        }

                    return@launch
                }

                // Navigation failures are swallowed here. If one navigate call throws, the
                // directions after it are not attempted.
                kotlin.runCatching {
                    for (destination in destinations) {
                        findNavController().navigate(destination)
                    }
                }
            }
    }

    private fun getIntentExtra(key: String): String? {
        return activity?.intent?.extras?.getString(key)
    }

    private suspend fun isPromoValid(promo: String): Boolean {
        return viewModel.checkPromo(link = promo)
    }

    /**
     * Takes the link from a PromoLink in the intent, or else from the "promo" string extra. With
     * neither present it returns false without asking the view model.
     */
    private suspend fun handlePromoIntent(): Boolean {
        val promo = activity?.intent?.run {
            IntentLinkParser.parse(this, PromoLink::class)
        }?.link ?: getIntentExtra("promo")

        return promo?.let { isPromoValid(promo = it) } ?: false
    }

    /**
     * It is inlined with a crossinline lambda so the caller's block can add to its local
     * destinations list. The block runs only when the promo check returns true.
     */
    private suspend inline fun ifHandledPromo(crossinline handler: () -> Unit) {
        if (handlePromoIntent()) {
            handler()
        }
    }

    private suspend fun handleEmailConfirmation(link: String): Boolean {
        val verified = viewModel.confirmEmail(link)

        // The toast is built and shown on the main thread, and its text depends on the view
        // model's answer. requireContext throws if the fragment is detached by then.
        withContext(Dispatchers.Main) {
            when (verified) {
                true ->
                    Toast.makeText(
                        requireContext(),
                        R.string.signup_email_verified,
                        Toast.LENGTH_SHORT
                    )
                false ->
                    Toast.makeText(
                        requireContext(),
                        R.string.signup_email_not_verified,
                        Toast.LENGTH_SHORT
                    )
            }.show()
        }

        return verified
    }
}
