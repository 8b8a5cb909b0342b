/*
 * Adds a Bearer Authorization header to each OkHttp request whenever SessionManager has a token,
 * in memory or stored; without one the request passes unchanged.
 */
package it.dorrozo.dating.net

import it.dorrozo.dating.session.SessionManager
import okhttp3.Interceptor
import okhttp3.Response

/** Sends the session token with every call made while signed in. */
class AuthInterceptor(private val sessionManager: SessionManager) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val token = sessionManager.token ?: return chain.proceed(chain.request())
        // header() replaces any Authorization value the request already had.
        return chain.proceed(chain.request().newBuilder().header("Authorization", "Bearer $token").build())
    }
}
