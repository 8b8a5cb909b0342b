/*
 * Koin module that builds the album and user-info view models from dependencies that other modules
 * provide.
 */
package it.dorrozo.dating

import it.dorrozo.dating.view.custom.ServerCityProvider
import it.dorrozo.dating.viewmodel.AlbumViewModel
import it.dorrozo.dating.viewmodel.UserInfoViewModel
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

/** My album (its photos, uploads) and my info. */
val albumModule = module {
    viewModel { AlbumViewModel(get(), get(), get()) }
    // Each view model gets a new ServerCityProvider rather than the discovery module's shared one.
    viewModel { UserInfoViewModel(get(), ServerCityProvider(get()), get()) }
}
