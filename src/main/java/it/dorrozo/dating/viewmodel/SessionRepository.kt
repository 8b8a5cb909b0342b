/*
 * Backs the splash routing. With no stored token, verification is skipped. Otherwise verifyUser
 * asks the server about the session, stores any returned user, and maps the server's answer to a
 * VerificationResult. checkPromo and confirmEmail each make one call and reduce its outcome to a
 * Boolean.
 */
package it.dorrozo.dating.viewmodel

import androidx.lifecycle.ViewModel
import it.dorrozo.dating.model.SessionUser
import it.dorrozo.dating.model.VerificationResponse
import it.dorrozo.dating.net.ApiError
import it.dorrozo.dating.net.ApiService
import it.dorrozo.dating.net.ApiSuccess
import it.dorrozo.dating.net.apiCall
import it.dorrozo.dating.net.is40X
import it.dorrozo.dating.session.SessionManager
import it.dorrozo.dating.session.SessionManager.VerificationResult

/**
 * What the splash screen asks of the session: is there one to verify, its state on the server,
 * e-mail confirmation links and promo links.
 */
class SessionRepository(
    private val sessionManager: SessionManager,
    private val apiService: ApiService
) : ViewModel() {

    /** With no stored session there is nothing to verify: the user starts from the landing screen. */
    fun shouldSkipVerification(): Boolean = sessionManager.token == null

    /**
     * The user in the response, when present, replaces the session user before the result is
     * mapped.
     */
    suspend fun verifyUser(): VerificationResult =
        when (val result = apiCall(apiService) { verifySession() }) {
            is ApiSuccess -> {
                result.data.user?.let(sessionManager::setUser)
                when (result.data.result) {
                    VerificationResponse.VERIFIED -> VerificationResult.Verified
                    // A missing e-mail becomes an empty string.
                    VerificationResponse.PENDING -> VerificationResult.Pending(result.data.email.orEmpty())
                    else -> VerificationResult.Incomplete
                }
            }
            is ApiError -> {
                // A refused token ends the session; a network failure keeps it for the next start.
                if (result.exception.is40X) sessionManager.clearSession()
                // A refused token and a network failure both route as Rejected; they differ only
                // in whether the session is cleared.
                VerificationResult.Rejected
            }
        }

    fun currentUser(): SessionUser? = sessionManager.currentUser()

    /**
     * True only for a successful call whose data carries a promo. A failed call and a missing
     * promo are both false.
     */
    suspend fun checkPromo(link: String): Boolean =
        (apiCall(apiService) { checkPromo(link) } as? ApiSuccess)?.data?.promo != null

    suspend fun confirmEmail(link: String): Boolean =
        apiCall(apiService) { confirmEmail(link) } is ApiSuccess
}
