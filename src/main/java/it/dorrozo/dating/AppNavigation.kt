/*
 * Wraps the main graph's global actions as NavDirections for NavController.navigate; none of these
 * actions has arguments, so each one gets an empty Bundle.
 */
package it.dorrozo.dating

import android.os.Bundle
import androidx.navigation.NavDirections
import com.selneria.app.R

/** A navigation action of the graph with its arguments (what Safe Args would generate). */
class NavAction(private val actionId: Int, private val arguments: Bundle = Bundle()) : NavDirections {
    override fun getActionId() = actionId
    /**
     * Returns the same Bundle on every call.
     */
    override fun getArguments() = arguments
}

/** The app-wide destinations of nav_graph_main. */
object AppNavigation {
    fun splash(): NavDirections = NavAction(R.id.action_global_splash)
    fun home(): NavDirections = NavAction(R.id.action_global_home)
    fun logoutDirections(): NavDirections = NavAction(R.id.action_global_logout)
    fun toCredits(): NavDirections = NavAction(R.id.action_global_creditPurchaseFragment)
}
