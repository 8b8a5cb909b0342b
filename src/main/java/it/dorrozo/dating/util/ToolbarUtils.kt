/*
 * Gives a toolbar an Up arrow that moves back through the navigation graph.
 */
package it.dorrozo.dating.util

import androidx.appcompat.widget.Toolbar
import androidx.navigation.Navigation
import com.selneria.app.R

object ToolbarUtils {

    /** A screen without the bottom bar: the Up arrow on its toolbar. */
    fun setFullScreenMode(toolbar: Toolbar) = setupToolbar(toolbar)

    /** Shows the Up arrow on [toolbar]; it goes back one screen. */
    fun setupToolbar(toolbar: Toolbar) {
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material)
        // The NavController is looked up from the clicked view, so the toolbar must sit inside a
        // NavHost's view tree or the lookup throws.
        toolbar.setNavigationOnClickListener { Navigation.findNavController(it).navigateUp() }
    }
}
