/*
 * Keeps the notification switches in the default SharedPreferences in step with the server through
 * WorkManager jobs. load() enqueues a fetch. From then on, a change to any of the KEYS enqueues a
 * save. Settings is an inner class so it can reach context. It is registered as a listener as soon
 * as the view model is built, so saves start from construction.
 */
package it.dorrozo.dating.settings

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import it.dorrozo.dating.model.UserSettings
import it.dorrozo.dating.model.wm.FetchUserSettingsWork
import it.dorrozo.dating.model.wm.SaveUserSettingsWork

/**
 * The notification preferences of the settings screen, kept in step with the server: they are
 * stored under the [UserSettings] keys of the default preferences, which the preference screen
 * edits.
 */
class NotificationsViewModel(private val context: Context) {

    inner class Settings : SharedPreferences.OnSharedPreferenceChangeListener {

        /** Fetches the server's settings into the preferences. */
        fun load() {
            WorkManager.getInstance(context)
                .enqueueUniqueWork(FETCH, ExistingWorkPolicy.KEEP, OneTimeWorkRequestBuilder<FetchUserSettingsWork>().build())
        }

        /** A changed setting is sent to the server (the work sends all of them as they are then). */
        override fun onSharedPreferenceChanged(prefs: SharedPreferences, key: String?) {
            if (key in KEYS) WorkManager.getInstance(context)
                .enqueueUniqueWork(SAVE, ExistingWorkPolicy.REPLACE, OneTimeWorkRequestBuilder<SaveUserSettingsWork>().build())
        }
    }

    // The preferences keep their listeners weakly: this instance holds it.
    private val settings = Settings().also {
        PreferenceManager.getDefaultSharedPreferences(context).registerOnSharedPreferenceChangeListener(it)
    }

    fun settings(): Settings = settings

    private companion object {
        const val FETCH = "fetch_user_settings"
        const val SAVE = "save_user_settings"
        val KEYS = setOf(
            UserSettings.KEY_NEW_MESSAGES, UserSettings.KEY_VISITS, UserSettings.KEY_LIKES,
            UserSettings.KEY_MATCHES, UserSettings.KEY_GIFT, UserSettings.KEY_PRIVREQ
        )
    }
}
