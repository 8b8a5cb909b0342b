/*
 * Turns the promo check into a yes or no: an ApiError, or a success whose promo field is null,
 * gives false.
 */
package it.dorrozo.dating.promo

import it.dorrozo.dating.net.ApiService
import it.dorrozo.dating.net.ApiSuccess
import it.dorrozo.dating.net.apiCall

/**
 * Asks the backend for the promo of a push: true when it is valid for this user.
 */
class PromoDataSource(private val apiService: ApiService) {

    suspend fun collect(key: String): Boolean =
        (apiCall(apiService) { checkPromo(key) } as? ApiSuccess)?.data?.promo != null
}
