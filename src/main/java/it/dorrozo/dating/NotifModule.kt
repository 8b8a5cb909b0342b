/*
 * Koin module of the notification list, whose view model takes the notification DAO from the
 * shared Room database and the app's WorkManager.
 */
package it.dorrozo.dating

import androidx.work.WorkManager
import it.dorrozo.dating.model.room.AppDatabase
import it.dorrozo.dating.viewmodel.NotificationsViewModel
import org.koin.android.ext.koin.androidContext
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

/** The notification list. */
val notifModule = module {
    viewModel { NotificationsViewModel(get<AppDatabase>().getNotificationDao(), get(), WorkManager.getInstance(androidContext())) }
}
