/*
 * Backs each level of the city selector with one server call: countries first, then the states of
 * a chosen country id, then the cities of a chosen state id. Each call goes through apiCall, and
 * only an ApiSuccess result's data is kept.
 */
package it.dorrozo.dating.view.custom

import it.dorrozo.dating.net.ApiService
import it.dorrozo.dating.net.ApiSuccess
import it.dorrozo.dating.net.apiCall

/** The places of the city selector, from the server; a failed load gives an empty list. */
class ServerCityProvider(private val api: ApiService) : CitySelectorView.Provider {
    override suspend fun loadCountries() = (apiCall(api) { countries() } as? ApiSuccess)?.data.orEmpty()
    override suspend fun loadStates(countryId: Long) = (apiCall(api) { states(countryId) } as? ApiSuccess)?.data.orEmpty()
    override suspend fun loadCities(stateId: Long) = (apiCall(api) { cities(stateId) } as? ApiSuccess)?.data.orEmpty()
}
