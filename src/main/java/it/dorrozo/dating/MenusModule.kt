/*
 * Koin module of the account menus; the settings NotificationsViewModel is a single, so one
 * instance outlives every screen that uses it.
 */
package it.dorrozo.dating

import it.dorrozo.dating.settings.NotificationsViewModel
import it.dorrozo.dating.viewmodel.HelpViewModel
import it.dorrozo.dating.viewmodel.HomeViewModel
import org.koin.android.ext.koin.androidContext
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

/** The account menus: user menu, settings, help. */
val menusModule = module {
    single { NotificationsViewModel(androidContext()) }
    viewModel { HelpViewModel(get()) }
    viewModel { HomeViewModel(get()) }
}
