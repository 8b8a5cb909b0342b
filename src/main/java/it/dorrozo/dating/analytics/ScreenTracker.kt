/*
 * Logs navigation and tracked clicks to Firebase Analytics.
 */
package it.dorrozo.dating.analytics

import android.app.Activity
import android.view.View
import androidx.core.os.bundleOf
import androidx.navigation.NavController
import com.google.firebase.analytics.FirebaseAnalytics

/**
 * Reports the screens a user visits and the tracked clicks to Firebase Analytics.
 */
object ScreenTracker {

    fun track(navController: NavController, activity: Activity) {
        val analytics = FirebaseAnalytics.getInstance(activity)
        // Each track call adds one more listener, so calling it twice for a NavController logs
        // every screen twice; a destination with no label logs a null name.
        navController.addOnDestinationChangedListener { _, destination, _ ->
            analytics.logEvent(
                FirebaseAnalytics.Event.SCREEN_VIEW,
                bundleOf(FirebaseAnalytics.Param.SCREEN_NAME to destination.label?.toString())
            )
        }
    }

    fun setTrackedOnClickListener(view: View, eventName: String, onClick: () -> Unit) {
        // This replaces any click listener already on the view, and the event is logged before
        // onClick runs.
        view.setOnClickListener {
            FirebaseAnalytics.getInstance(view.context).logEvent(eventName, null)
            onClick()
        }
    }
}
