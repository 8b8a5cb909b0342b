/*
 * Declares the Retrofit endpoints of the backend, grouped by the screens that use them: session
 * and login, discovery, account settings, purchases, profiles, signup, notifications, chat, my
 * album and my info, and e-mail. Every method is a suspend function that returns the raw Response,
 * so it is meant to run through apiCall, which turns a non-2xx status into an ApiError holding an
 * HttpException. Endpoints with no payload return Response<Unit>, so their status is their only
 * answer. Paths are relative to the Retrofit base URL. AuthInterceptor adds the token header,
 * except on deleteAccount, which is given its own header.
 */
package it.dorrozo.dating.net

import it.dorrozo.dating.interaction.ActionSuccess
import it.dorrozo.dating.model.Chat
import it.dorrozo.dating.model.ChatHistory
import it.dorrozo.dating.model.City
import it.dorrozo.dating.model.Country
import it.dorrozo.dating.model.FbLoginRequest
import it.dorrozo.dating.model.FbLoginResponse
import it.dorrozo.dating.model.FbSignupRequest
import it.dorrozo.dating.model.LoginRequest
import it.dorrozo.dating.model.LoginResponse
import it.dorrozo.dating.model.MyInfo
import it.dorrozo.dating.model.Notification
import it.dorrozo.dating.model.Photo
import it.dorrozo.dating.model.PromoResponse
import it.dorrozo.dating.model.PurchaseVerificationResponse
import it.dorrozo.dating.model.SignupRequest
import it.dorrozo.dating.model.State
import it.dorrozo.dating.model.UpdateMyInfoRequest
import it.dorrozo.dating.model.UpdatePasswordRequest
import it.dorrozo.dating.model.User
import it.dorrozo.dating.model.UserInfo
import it.dorrozo.dating.model.UserSearchRequest
import it.dorrozo.dating.model.UserSettings
import it.dorrozo.dating.model.VerificationResponse
import okhttp3.MultipartBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * The backend's HTTP API. Calls after login carry the session token (see [AuthInterceptor]).
 */
interface ApiService {

    /**
     * Checks the token that AuthInterceptor attaches. When no token is stored, the call goes out
     * without one.
     */
    @GET("session")
    suspend fun verifySession(): Response<VerificationResponse>

    /**
     * Sends the whole confirmation link as a query parameter, the same kind of full link string
     * that ConfirmationLink carries.
     */
    @POST("email/confirm")
    suspend fun confirmEmail(@Query("link") link: String): Response<Unit>

    /**
     * PromoDataSource counts any success whose promo field is non-null as a valid promo.
     */
    @GET("promo")
    suspend fun checkPromo(@Query("link") link: String): Response<PromoResponse>

    /**
     * Answers with the token and refresh token that SessionManager.startSession stores.
     */
    @POST("login")
    suspend fun login(@Body request: LoginRequest): Response<LoginResponse>

    @POST("login/facebook")
    suspend fun loginWithFacebook(@Body request: FbLoginRequest): Response<FbLoginResponse>

    /**
     * The reset answers Unit, so only the HTTP status tells whether it was accepted.
     */
    @POST("password/reset")
    suspend fun requestPasswordReset(@Query("email") email: String): Response<Unit>

    // Discovery: user search (radar and match deck), likes, and the places of the city selector.
    @POST("users/search")
    suspend fun searchUsers(@Body request: UserSearchRequest): Response<List<User>>

    /** [value] 1 likes the user, 0 passes on them. */
    @POST("users/{id}/interest")
    suspend fun interest(@Path("id") userId: Long, @Query("value") value: Int): Response<ActionSuccess>

    /**
     * The city selector goes from country to state to city. Each list is fetched with the id of
     * the item chosen at the step before.
     */
    @GET("countries")
    suspend fun countries(): Response<List<Country>>

    @GET("countries/{id}/states")
    suspend fun states(@Path("id") countryId: Long): Response<List<State>>

    @GET("states/{id}/cities")
    suspend fun cities(@Path("id") stateId: Long): Response<List<City>>
    // Account menus: notification settings, password, account deletion
    @GET("settings")
    suspend fun fetchUserSettings(): Response<UserSettings>

    /**
     * Sends the whole UserSettings object, so every setting goes out together and not only the one
     * that changed.
     */
    @PUT("settings")
    suspend fun saveSettings(@Body settings: UserSettings): Response<Unit>

    @POST("password")
    suspend fun updatePassword(@Body request: UpdatePasswordRequest): Response<Unit>

    /** Takes the token itself: the session is cleared while the call is still running. */
    @DELETE("account")
    suspend fun deleteAccount(@Header("Authorization") authorization: String): Response<Unit>
    // Purchases: the backend verifies a store purchase and grants premium or credits.
    @POST("purchases")
    suspend fun verifyPurchase(@Query("type") type: String, @Query("sku") sku: String, @Query("token") token: String): Response<PurchaseVerificationResponse>

    // Profiles: another user's info, block, photo report, favourites, private album.
    @GET("users/{id}")
    suspend fun getUserInfo(@Path("id") userId: Long): Response<UserInfo>

    @POST("users/{id}/block")
    suspend fun blockUser(@Path("id") userId: Long): Response<Unit>

    @POST("photos/{id}/report")
    suspend fun reportPhoto(@Path("id") photoId: Long): Response<Unit>

    @GET("favorites")
    suspend fun getFavorites(): Response<List<User>>

    /**
     * Favourites are added with PUT and removed with DELETE on the same path, both keyed by the
     * other user's id.
     */
    @PUT("favorites/{id}")
    suspend fun addFavorite(@Path("id") userId: Long): Response<Unit>

    @DELETE("favorites/{id}")
    suspend fun removeFavorite(@Path("id") userId: Long): Response<Unit>

    /**
     * requestPrivatePics and requestNoPrivatePics post to different paths under the same user, and
     * both answer with a status only.
     */
    @POST("users/{id}/private/request")
    suspend fun requestPrivatePics(@Path("id") userId: Long): Response<Unit>

    @POST("users/{id}/private/album-request")
    suspend fun requestNoPrivatePics(@Path("id") userId: Long): Response<Unit>

    // Signup: the checks of its steps, the city search, registration, photo upload, profile save
    @GET("signup/username")
    suspend fun checkUsername(@Query("username") username: String): Response<Unit>

    /**
     * Like checkUsername, this answers only with a status. A refused value comes back as an
     * HttpException whose body code ErrorMapper reads and AuthError.fromCode maps.
     */
    @GET("signup/email")
    suspend fun checkEmail(@Query("email") email: String): Response<Unit>

    /**
     * Searches cities by free text within one country, which is passed as a string. The countries,
     * states and cities lookups above take ids instead.
     */
    @GET("cities")
    suspend fun search(@Query("q") query: String, @Query("country") country: String): Response<List<City>>

    /**
     * Signup answers with the same LoginResponse as login, so its token can start the session at
     * once.
     */
    @POST("signup")
    suspend fun register(@Body request: SignupRequest): Response<LoginResponse>

    @POST("signup/facebook")
    suspend fun registerWithFacebook(@Body request: FbSignupRequest): Response<LoginResponse>

    /**
     * type and profile go in the query string, and the image travels as the single multipart part.
     */
    @Multipart
    @POST("photos")
    suspend fun uploadPhoto(
        @Query("type") type: Int,
        @Query("profile") isProfile: Boolean,
        @Part photoPart: MultipartBody.Part
    ): Response<Photo>

    /**
     * Takes no body or parameters. The session token alone identifies whose profile is saved.
     */
    @POST("profile/complete")
    suspend fun saveProfile(): Response<Unit>

    // Notifications (list, read, delete, private-picture request answers)
    @GET("notifications")
    suspend fun getNotifications(): Response<List<Notification>>

    /**
     * Marks every notification read in one call, unlike deleteNotif, which targets a single one.
     */
    @POST("notifications/read")
    suspend fun markNotifsAsRead(): Response<Unit>

    /**
     * A notification is addressed by its type and its id together in the path.
     */
    @DELETE("notifications/{type}/{id}")
    suspend fun deleteNotif(@Path("type") notifType: String, @Path("id") notifId: Long): Response<Unit>

    @DELETE("notifications")
    suspend fun deleteAllNotifs(): Response<Unit>

    /**
     * answer is sent as free text, the same string that ClickHandler passes from a request row's
     * button.
     */
    @POST("users/{id}/private/answer")
    suspend fun submitAnswer(@Path("id") userId: Long, @Query("answer") answer: String): Response<Unit>

    // Chat: the chat list, the chat with a user (started if new), its history, delete, read, and
    // blocking the user from the chat menu (blockUser, above). The chat socket is at chats/{id}/socket.
    @GET("chats")
    suspend fun getChats(): Response<List<Chat>>

    /**
     * Keyed by the other user's id. The chat calls below take the chat's own id, read from the
     * Chat returned here.
     */
    @GET("users/{id}/chat")
    suspend fun getChatWith(@Path("id") userId: Long): Response<Chat>

    @GET("chats/{id}/messages")
    suspend fun getChatHistory(@Path("id") chatId: Long): Response<ChatHistory>

    @DELETE("chats/{id}")
    suspend fun deleteChat(@Path("id") chatId: Long): Response<Unit>

    @POST("chats/{id}/read")
    suspend fun markChatRead(@Path("id") chatId: Long): Response<Unit>

    // My album and my info: my photos of one album (type 0 public, 1 private), moving one to the
    // other album, deleting it, making it the profile picture; my info and its update.
    @GET("me/photos")
    suspend fun getMyPhotos(@Query("type") type: Int): Response<List<Photo>>

    /**
     * type is the album the photo moves to, with the same 0 and 1 values as getMyPhotos.
     */
    @POST("me/photos/{id}/visibility")
    suspend fun changePhotoVisibility(@Path("id") photoId: Long, @Query("type") type: Int): Response<Unit>

    @DELETE("me/photos/{id}")
    suspend fun deletePhoto(@Path("id") photoId: Long): Response<Unit>

    @POST("me/photos/{id}/profile")
    suspend fun setProfilePicture(@Path("id") photoId: Long): Response<Unit>

    @GET("me")
    suspend fun getMyInfo(): Response<MyInfo>

    /**
     * Field errors of this update come back as codes that AuthError maps, as they do for signup.
     */
    @PUT("me")
    suspend fun updateMyInfo(@Body request: UpdateMyInfoRequest): Response<Unit>

    // The account's e-mail calls.
    @POST("email/resend")
    suspend fun resendVerificationEmail(): Response<Unit>

    /**
     * The new address goes in the query string, not in a body.
     */
    @POST("email")
    suspend fun editEmail(@Query("email") email: String): Response<Unit>
}
