/*
 * Turns e-mail login, Facebook sign-in and password-reset calls into integer status codes from
 * ErrorStatus and AuthStatus, mapping HTTP error codes separately for each endpoint. Every
 * successful login goes through startSession, which stores the login and then verifies the session
 * to cache the user. onActivityResult passes activity results to FacebookSignIn and returns its
 * boolean.
 */
package it.dorrozo.dating.viewmodel

import android.app.Application
import android.content.Intent
import android.provider.Settings
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModel
import com.facebook.FacebookSignIn
import it.dorrozo.dating.model.FbLoginRequest
import it.dorrozo.dating.model.LoginRequest
import it.dorrozo.dating.model.LoginResponse
import it.dorrozo.dating.net.ApiError
import it.dorrozo.dating.net.ApiService
import it.dorrozo.dating.net.ApiSuccess
import it.dorrozo.dating.net.FbSignupData
import it.dorrozo.dating.net.apiCall
import it.dorrozo.dating.session.SessionManager
import it.dorrozo.dating.util.ErrorStatus
import retrofit2.HttpException

/**
 * Logs in with e-mail or username and password, or with Facebook, and asks for a password reset.
 * Results are [ErrorStatus] or [AuthStatus] codes.
 */
class AuthService(
    private val application: Application,
    private val apiService: ApiService,
    private val sessionManager: SessionManager
) : ViewModel() {

    /**
     * status is an AuthStatus or ErrorStatus code; data is set only alongside needsSignup.
     */
    class FbAuthResult(val status: Int, val data: FbSignupData? = null)

    /**
     * HTTP 401 gives invalidCredentials (1) and 403 gives facebookMethodError (2). Any other
     * error, including a failure that isn't HTTP, gives ErrorStatus.generic(). A null deviceId is
     * sent as an empty string.
     */
    suspend fun loginWithEmail(email: String, password: String, deviceId: String?): Int =
        when (val result = apiCall(apiService) { login(LoginRequest(email, password, deviceId.orEmpty())) }) {
            is ApiSuccess -> startSession(result.data)
            is ApiError -> when (result.exception.httpCode()) {
                401 -> AuthStatus.invalidCredentials()
                403 -> AuthStatus.facebookMethodError()
                else -> ErrorStatus.generic()
            }
        }

    suspend fun loginWithFacebook(fragment: Fragment): FbAuthResult {
        // A null token from FacebookSignIn.logIn returns the generic error here, without calling
        // the server.
        val token = FacebookSignIn.logIn(fragment) ?: return FbAuthResult(AuthStatus.genericError())
        // Sends the device's ANDROID_ID, or an empty string when it is null.
        val deviceId = Settings.Secure.getString(application.contentResolver, Settings.Secure.ANDROID_ID)
        return when (val result = apiCall(apiService) { loginWithFacebook(FbLoginRequest(token, deviceId.orEmpty())) }) {
            is ApiSuccess -> {
                val response = result.data
                val userData = response.userData
                when {
                    // An existing user with login data starts a session, and the result is always
                    // loggedIn whatever startSession returns.
                    !response.isNewUser && response.loginResponse != null ->
                        FbAuthResult(startSession(response.loginResponse).let { AuthStatus.loggedIn() })
                    // Otherwise, user data means sign-up is needed and is returned with
                    // emailVerified; with neither, the status is facebookSignupRequired and no
                    // data.
                    userData != null ->
                        FbAuthResult(AuthStatus.needsSignup(), FbSignupData(userData, response.emailVerified))
                    else -> FbAuthResult(AuthStatus.facebookSignupRequired())
                }
            }
            is ApiError -> FbAuthResult(
                when (result.exception.httpCode()) {
                    // 403 maps to classicLogin (7) and 409 to idsMismatch (8); every other failure
                    // gives the generic code.
                    403 -> AuthStatus.classicLogin()
                    409 -> AuthStatus.idsMismatch()
                    else -> AuthStatus.error()
                }
            )
        }
    }

    /**
     * 400 and 404 both count as an invalid e-mail, and any other failure is generic.
     */
    suspend fun requestPasswordReset(email: String): Int =
        when (val result = apiCall(apiService) { requestPasswordReset(email) }) {
            is ApiSuccess -> ErrorStatus.noError()
            is ApiError -> if (result.exception.httpCode() in listOf(400, 404)) AuthStatus.errorInvalidEmail() else ErrorStatus.generic()
        }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean =
        FacebookSignIn.onActivityResult(requestCode, resultCode, data)

    /** Keeps the token, then loads the session user the home screens show. */
    private suspend fun startSession(login: LoginResponse): Int {
        // The session is stored before verifySession runs. A failed verification still returns
        // noError: the session stays and only the user is not set.
        sessionManager.startSession(login)
        val verification = apiCall(apiService) { verifySession() }
        (verification as? ApiSuccess)?.data?.user?.let(sessionManager::setUser)
        return ErrorStatus.noError()
    }

    /**
     * A failure that isn't an HttpException gives null, which falls to the else branches.
     */
    private fun Throwable.httpCode() = (this as? HttpException)?.code()

    /**
     * Several names share a value: needsSignup and facebookRegisterRequired are 5, classicLogin
     * and classicMethodError are 7, idsMismatch and facebookIdsMismatch are 8, and error and
     * genericError both return ErrorStatus.generic().
     */
    object AuthStatus {
        fun invalidCredentials() = 1
        fun facebookMethodError() = 2
        fun errorInvalidEmail() = 3
        fun loggedIn() = 4
        fun needsSignup() = 5
        fun facebookRegisterRequired() = needsSignup()
        fun facebookSignupRequired() = 6
        fun classicLogin() = 7
        fun classicMethodError() = classicLogin()
        fun idsMismatch() = 8
        fun facebookIdsMismatch() = idsMismatch()
        fun error() = ErrorStatus.generic()
        fun genericError() = error()
    }
}
