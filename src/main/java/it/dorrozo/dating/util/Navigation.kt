/*
 * Makes one destination the only entry on the back stack.
 */
package it.dorrozo.dating.util

import androidx.navigation.NavController
import androidx.navigation.NavDirections
import androidx.navigation.navOptions

/** Navigates to [directions] as the new root: everything behind it is popped. */
fun NavController.navigateTop(directions: NavDirections) {
    // popUpTo the graph's id with inclusive pops the whole stack, so Back from the new root leaves
    // the graph.
    navigate(directions, navOptions { popUpTo(graph.id) { inclusive = true } })
}
