/*
 * Status codes are plain Ints: 0 for success and -1 for an unspecified failure.
 */
package it.dorrozo.dating.util

/** The status codes every call shares; the rest are the callers' own (e.g. AuthService.AuthStatus). */
object ErrorStatus {
    fun noError() = 0
    fun generic() = -1
}
