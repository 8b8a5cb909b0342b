package it.dorrozo.dating.net

import it.dorrozo.dating.model.FbLoginRequest
import it.dorrozo.dating.model.FbLoginResponse
import it.dorrozo.dating.model.LoginRequest
import it.dorrozo.dating.model.LoginResponse
import it.dorrozo.dating.model.PromoResponse
import it.dorrozo.dating.model.PurchaseVerificationResponse
import it.dorrozo.dating.model.VerificationResponse
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * The backend's HTTP API. Calls after login carry the session token (see [AuthInterceptor]).
 */
interface ApiService2 {

    @GET("session")
    suspend fun verifySession(): Response<VerificationResponse>

    @POST("email/confirm")
    suspend fun confirmEmail(@Query("link") link: String): Response<Unit>

    @GET("promo")
    suspend fun checkPromo(@Query("link") link: String): Response<PromoResponse>

    @POST("login")
    suspend fun login(@Body request: LoginRequest): Response<LoginResponse>

    @POST("login/facebook")
    suspend fun loginWithFacebook(@Body request: FbLoginRequest): Response<FbLoginResponse>

    @POST("password/reset")
    suspend fun requestPasswordReset(@Query("email") email: String): Response<Unit>

    // Purchases: the backend verifies a store purchase and grants premium or credits.
    @POST("purchases")
    suspend fun verifyPurchase(@Query("type") type: String, @Query("sku") sku: String, @Query("token") token: String): Response<PurchaseVerificationResponse>
}
