/*
 * Koin module of discovery: one LocationHelper and one InteractionRepository for the whole app,
 * the latter registered under the INTEREST qualifier that other modules must use to get it.
 */
package it.dorrozo.dating

import it.dorrozo.dating.interaction.ActionType
import it.dorrozo.dating.interaction.InteractionRepository
import it.dorrozo.dating.location.LocationHelper
import it.dorrozo.dating.view.custom.CitySelectorView
import it.dorrozo.dating.view.custom.ServerCityProvider
import it.dorrozo.dating.viewmodel.RadarViewModel
import org.koin.android.ext.koin.androidApplication
import org.koin.android.ext.koin.androidContext
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.qualifier.named
import org.koin.dsl.module

/** Discovery: the radar and match deck searches, likes, location, the city selector's places. */
val discoveryModule = module {
    single { LocationHelper(androidContext()) }
    single(named(ActionType.INTEREST)) { InteractionRepository(get()) }
    single<CitySelectorView.Provider> { ServerCityProvider(get()) }
    // searchType and pageSize are injection parameters, passed in that order before the
    // dependencies that Koin resolves.
    viewModel { (searchType: Int, pageSize: Int) ->
        RadarViewModel(searchType, pageSize, androidApplication(), get(), get(), get(named(ActionType.INTEREST)))
    }
}
