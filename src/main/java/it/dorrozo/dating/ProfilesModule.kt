/*
 * Koin module of profiles and favourites; it also registers WorkManager as a single for the
 * definitions that inject it.
 */
package it.dorrozo.dating

import androidx.work.WorkManager
import it.dorrozo.dating.interaction.ActionType
import it.dorrozo.dating.model.room.AppDatabase
import it.dorrozo.dating.view.FullSizePhotoArgs
import it.dorrozo.dating.viewmodel.FavoritesViewModel
import it.dorrozo.dating.viewmodel.PhotoViewModel
import it.dorrozo.dating.viewmodel.ProfileViewModel
import org.koin.android.ext.koin.androidContext
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.qualifier.named
import org.koin.dsl.module

/** Profiles: another user's profile and photos, favourites. */
val profilesModule = module {
    single { WorkManager.getInstance(androidContext()) }
    // The parameters are optional: when they are given, the first one becomes the view model's
    // user; without them, user keeps whatever value ProfileViewModel gives it.
    viewModel { params ->
        ProfileViewModel(get(), get(), get<AppDatabase>().getFavoriteUserDao(), get(), get(named(ActionType.INTEREST)), get())
            .apply { if (params.isNotEmpty()) user = params[0] }
    }
    viewModel { (args: FullSizePhotoArgs) -> PhotoViewModel(args, get(), get()) }
    viewModel { FavoritesViewModel(get(), get<AppDatabase>().getFavoriteUserDao(), get(named(ActionType.INTEREST))) }
}
