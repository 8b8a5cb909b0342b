/*
 * Keeps the session in two layers: the token and refresh token stored in SharedPreferences, and an
 * in-memory Session built by startSession or setUser. token reads memory first and then the stored
 * value, so a token survives a restart while session stays null until it is verified. clearSession
 * wipes both layers.
 */
package it.dorrozo.dating.session

import android.content.SharedPreferences
import it.dorrozo.dating.model.LoginResponse
import it.dorrozo.dating.model.NotificationMapper
import it.dorrozo.dating.model.SessionUser

/**
 * The signed-in session: the token kept across starts, and the user the server confirmed in this
 * process. [session] is null until the session is verified or a login succeeds.
 */
class SessionManager(private val prefs: SharedPreferences) {

    class Session(val token: String, val user: SessionUser?)

    var session: Session? = null
        private set

    val token: String?
        get() = session?.token ?: prefs.getString(KEY_TOKEN, null)

    fun startSession(login: LoginResponse) {
        prefs.edit().putString(KEY_TOKEN, login.token).putString(KEY_REFRESH_TOKEN, login.refreshToken).apply()
        session = Session(login.token, null)
    }

    fun setUser(user: SessionUser) {
        // requireNotNull throws when neither memory nor prefs holds a token, for example after
        // clearSession.
        session = Session(requireNotNull(token), user)
    }

    fun currentUser(): SessionUser? = session?.user

    /**
     * With no user yet, the account reads as not premium.
     */
    fun isPremium(): Boolean = currentUser()?.let { NotificationMapper.isSubscribed(user = it) } ?: false

    fun accountInfo(): SessionUser = requireNotNull(currentUser())

    fun clearSession() {
        prefs.edit().clear().apply()
        session = null
    }

    sealed class VerificationResult {
        object Verified : VerificationResult()
        class Pending(val email: String) : VerificationResult()
        object Rejected : VerificationResult()
        object Incomplete : VerificationResult()
    }

    companion object {
        const val PREFS_NAME = "session"
        private const val KEY_TOKEN = "token"
        private const val KEY_REFRESH_TOKEN = "refresh_token"
    }
}
