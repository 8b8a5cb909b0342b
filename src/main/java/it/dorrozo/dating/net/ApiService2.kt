package it.dorrozo.dating.net

import it.dorrozo.dating.model.City
import it.dorrozo.dating.model.FbLoginRequest
import it.dorrozo.dating.model.FbLoginResponse
import it.dorrozo.dating.model.FbSignupRequest
import it.dorrozo.dating.model.LoginRequest
import it.dorrozo.dating.model.LoginResponse
import it.dorrozo.dating.model.Photo
import it.dorrozo.dating.model.PromoResponse
import it.dorrozo.dating.model.SignupRequest
import it.dorrozo.dating.model.VerificationResponse
import okhttp3.MultipartBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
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

    // Signup: the checks of its steps, the city search, registration, photo upload, profile save
    @GET("signup/username")
    suspend fun checkUsername(@Query("username") username: String): Response<Unit>

    @GET("signup/email")
    suspend fun checkEmail(@Query("email") email: String): Response<Unit>

    @GET("cities")
    suspend fun search(@Query("q") query: String, @Query("country") country: String): Response<List<City>>

    @POST("signup")
    suspend fun register(@Body request: SignupRequest): Response<LoginResponse>

    @POST("signup/facebook")
    suspend fun registerWithFacebook(@Body request: FbSignupRequest): Response<LoginResponse>

    @Multipart
    @POST("photos")
    suspend fun uploadPhoto(
        @Query("type") type: Int,
        @Query("profile") isProfile: Boolean,
        @Part photoPart: MultipartBody.Part
    ): Response<Photo>

    @POST("profile/complete")
    suspend fun saveProfile(): Response<Unit>
}
