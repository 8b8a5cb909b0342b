/*
 * Shows the notification settings screen. The outer fragment sets up the toolbar, and the nested
 * PreferenceFragment fills itself from the settings_notifications XML resource. Each time the
 * screen resumes, the settings of the injected view model are loaded again.
 */
package it.dorrozo.dating.view

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceFragmentCompat
import com.selneria.app.R
import it.dorrozo.dating.ViewIds
import it.dorrozo.dating.settings.NotificationsViewModel
import it.dorrozo.dating.util.ToolbarUtils
import org.koin.android.ext.android.inject

class NotificationsSettingsFragment : Fragment(R.layout.fragment_settings_notifications) {

    class PreferenceFragment : PreferenceFragmentCompat() {
        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            addPreferencesFromResource(R.xml.settings_notifications)
        }
    }

    private val viewModel: NotificationsViewModel by inject()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        ToolbarUtils.setupToolbar(requireView().findViewById(ViewIds.notiSettingsToolbar))
    }

    /**
     * onResume runs each time the fragment comes back to the foreground, so the settings are
     * reloaded on every return and not only when the view is first built.
     */
    override fun onResume() {
        super.onResume()
        viewModel.settings().load()
    }
}
