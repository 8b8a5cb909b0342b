/*
 * Settings screen that sets up the toolbar and routes the notifications and password rows to their
 * SettingsNavigation destinations. It finds the NavController by walking up from the fragment's
 * root view.
 */
package it.dorrozo.dating.view

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.navigation.Navigation
import com.selneria.app.R
import it.dorrozo.dating.util.ToolbarUtils
import kotlinx.android.synthetic.main.fragment_settings.*

class SettingsFragment : Fragment(R.layout.fragment_settings) {
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        ToolbarUtils.setupToolbar(settingsToolbar)

        tvSettingsNotifications.setOnClickListener {
            Navigation.findNavController(view).navigate(SettingsNavigation.toNotifications())
        }

        tvSettingsPassword.setOnClickListener {
            Navigation.findNavController(view).navigate(SettingsNavigation.toPasswordSettings())
        }
    }
}
