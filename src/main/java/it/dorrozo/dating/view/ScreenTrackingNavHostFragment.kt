/*
 * Registers this host's NavController and activity with ScreenTracker once super.onCreate has made
 * the controller available.
 */
package it.dorrozo.dating.view

import android.os.Bundle
import androidx.navigation.fragment.NavHostFragment
import it.dorrozo.dating.analytics.ScreenTracker

class ScreenTrackingNavHostFragment : NavHostFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ScreenTracker.track(navController, requireActivity())
    }
}
