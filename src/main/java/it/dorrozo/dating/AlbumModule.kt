package it.dorrozo.dating

import it.dorrozo.dating.viewmodel.PhotoUploader
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

/** My album (its photos, uploads). */
val albumModule = module {
    viewModel { PhotoUploader(get(), get(), get()) }
}
