package it.dorrozo.dating

import it.dorrozo.dating.view.custom.ServerCityProvider
import it.dorrozo.dating.viewmodel.PhotoUploader
import it.dorrozo.dating.viewmodel.UserInfoViewModel
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

/** My album (its photos, uploads) and my info. */
val albumModule = module {
    viewModel { PhotoUploader(get(), get(), get()) }
    viewModel { UserInfoViewModel(get(), ServerCityProvider(get()), get()) }
}
