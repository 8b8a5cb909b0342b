/*
 * Supplies autocomplete city suggestions by searching the server for the typed query, limited to
 * one country name. The country name is worked out once, at construction, from the stored
 * "service_locale" value. Lifecycle resume and pause events are passed on to the inherited
 * onResume and onPause.
 */
package it.dorrozo.dating.view.custom

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import it.dorrozo.dating.model.City
import it.dorrozo.dating.net.ApiError
import it.dorrozo.dating.net.ApiService
import it.dorrozo.dating.net.ApiSuccess
import it.dorrozo.dating.net.apiCall
import it.dorrozo.dating.storage.KeyValueStore
import kotlinx.coroutines.CoroutineScope
import java.util.Locale

class ServerCityAutocompletePresenter(
        private val server: ApiService,
        store: KeyValueStore,
        scope: CoroutineScope,
        view: CityListView
) : CityAutocompletePresenter(scope, view), LifecycleEventObserver {

    /**
     * A missing stored value becomes an empty string, which takes the fallback branch of
     * resolveCountryName.
     */
    private val countryName = resolveCountryName(store.get("service_locale", String::class) ?: "")

    /**
     * On ApiError the exception is rethrown, so the caller of loadSuggestions receives the failure
     * rather than an empty list.
     */
    override suspend fun loadSuggestions(query: String) =
            when (val result = server.apiCall { search(query, countryName) }) {
                is ApiSuccess -> result.data
                is ApiError -> throw result.exception
            }

    companion object {
        fun resolveCountryName(serviceLocale: String): String {
            return try {
                // For example, "en_US" gives language "en" and country "US", and the display name
                // is "United States". A value without '_' has no second part, so destructuring
                // throws and the catch branch runs. Any parts after the second are ignored.
                val (language, country) = serviceLocale.split('_')
                val name = Locale(language, country).getDisplayCountry(Locale.US)
                // An empty country part, as in "en_", gives a blank name, and this require sends
                // it to the fallback.
                require(name.isNotBlank())
                name
            } catch (e: Exception) {
                // The fallback is the English display name of the device's default locale country.
                Locale.getDefault().getDisplayCountry(Locale.US)
            }
        }
    }

    /**
     * These events only arrive once this object has been added as an observer to a lifecycle.
     */
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        when (event) {
            Lifecycle.Event.ON_RESUME -> onResume()
            Lifecycle.Event.ON_PAUSE -> onPause()
            else -> Unit
        }
    }
}
