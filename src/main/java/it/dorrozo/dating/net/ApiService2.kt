package it.dorrozo.dating.net

import it.dorrozo.dating.model.FbLoginRequest
import it.dorrozo.dating.model.FbLoginResponse
import it.dorrozo.dating.model.LoginRequest
import it.dorrozo.dating.model.LoginResponse
import it.dorrozo.dating.model.PromoResponse
import it.dorrozo.dating.model.User
import it.dorrozo.dating.model.UserInfo
import it.dorrozo.dating.model.VerificationResponse
import it.dorrozo.dating.result.ActionSuccess
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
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

    // Profiles: another user's info, like, block, photo report, favourites, private album.
    @GET("users/{id}")
    suspend fun getUserInfo(@Path("id") userId: Long): Response<UserInfo>

    @POST("users/{id}/like")
    suspend fun likeUser(@Path("id") userId: Long): Response<ActionSuccess>

    @POST("users/{id}/block")
    suspend fun blockUser(@Path("id") userId: Long): Response<Unit>

    @POST("photos/{id}/report")
    suspend fun reportPhoto(@Path("id") photoId: Long): Response<Unit>

    @GET("favorites")
    suspend fun getFavorites(): Response<List<User>>

    @PUT("favorites/{id}")
    suspend fun addFavorite(@Path("id") userId: Long): Response<Unit>

    @DELETE("favorites/{id}")
    suspend fun removeFavorite(@Path("id") userId: Long): Response<Unit>

    @POST("users/{id}/private/request")
    suspend fun requestPrivatePics(@Path("id") userId: Long): Response<Unit>

    @POST("users/{id}/private/album-request")
    suspend fun requestNoPrivatePics(@Path("id") userId: Long): Response<Unit>
}
