package it.dorrozo.dating.net

import retrofit2.Response
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * The account's e-mail calls of the backend.
 */
interface ApiService {

    @POST("email/resend")
    suspend fun resendVerificationEmail(): Response<Unit>

    @POST("email")
    suspend fun editEmail(@Query("email") email: String): Response<Unit>
}
