package it.dorrozo.dating.net

import it.dorrozo.dating.session.AccessViewModel
import okhttp3.Interceptor
import okhttp3.Response

/** Sends the session token with every call made while signed in. */
class AuthInterceptor(private val accessViewModel: AccessViewModel) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val token = accessViewModel.token ?: return chain.proceed(chain.request())
        return chain.proceed(chain.request().newBuilder().header("Authorization", "Bearer $token").build())
    }
}
