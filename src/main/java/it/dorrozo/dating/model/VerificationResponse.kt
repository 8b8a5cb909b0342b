/*
 * Holds a session-check answer in which result takes one of the companion constants. email and
 * user may each be null.
 */
package it.dorrozo.dating.model

import it.dorrozo.dating.model.typedef.VerificationResult

/**
 * The server's answer to a session check: the account's state, its e-mail while it waits for
 * confirmation, and the session user.
 */
data class VerificationResponse(
    @VerificationResult val result: Int,
    val email: String?,
    val user: SessionUser?
) {
    /**
     * The values expected in result.
     */
    companion object {
        const val VERIFIED = 1
        const val PENDING = 2
        const val INCOMPLETE = 3
    }
}
