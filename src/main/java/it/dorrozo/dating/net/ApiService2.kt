package it.dorrozo.dating.net

import it.dorrozo.dating.model.Chat
import it.dorrozo.dating.model.ChatHistory
import it.dorrozo.dating.model.FbLoginRequest
import it.dorrozo.dating.model.FbLoginResponse
import it.dorrozo.dating.model.LoginRequest
import it.dorrozo.dating.model.LoginResponse
import it.dorrozo.dating.model.PromoResponse
import it.dorrozo.dating.model.VerificationResponse
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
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

    // Chat: the chat list, the chat with a user (started if new), its history, delete, read, and
    // blocking the user from the chat menu. The chat socket is at chats/{id}/socket.
    @GET("chats")
    suspend fun getChats(): Response<List<Chat>>

    @GET("users/{id}/chat")
    suspend fun getChatWith(@Path("id") userId: Long): Response<Chat>

    @GET("chats/{id}/messages")
    suspend fun getChatHistory(@Path("id") chatId: Long): Response<ChatHistory>

    @DELETE("chats/{id}")
    suspend fun deleteChat(@Path("id") chatId: Long): Response<Unit>

    @POST("chats/{id}/read")
    suspend fun markChatRead(@Path("id") chatId: Long): Response<Unit>

    @POST("users/{id}/block")
    suspend fun blockUser(@Path("id") userId: Long): Response<Unit>
}
