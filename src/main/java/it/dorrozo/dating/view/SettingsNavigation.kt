/*
 * Gives the NavDirections from the settings screen to its notifications and password sub-screens;
 * neither carries arguments.
 */
package it.dorrozo.dating.view

import androidx.navigation.NavDirections
import com.selneria.app.R
import it.dorrozo.dating.NavAction

/** The settings screen's sub-screens. */
object SettingsNavigation {
    fun toNotifications(): NavDirections = NavAction(R.id.action_settings_to_notifications)
    fun toPasswordSettings(): NavDirections = NavAction(R.id.action_settings_to_password)
}
