/*
 * Records the user's like or dislike of another user on the server and models the outcome:
 * interact returns the call's data when the call succeeds and wraps the error in ActionFailure
 * otherwise, and callers read the limit and match flags and pass results to handle for logging.
 */
package it.dorrozo.dating.interaction

import com.google.gson.annotations.SerializedName
import it.dorrozo.dating.net.ApiError
import it.dorrozo.dating.net.ApiService
import it.dorrozo.dating.net.ApiSuccess
import it.dorrozo.dating.net.apiCall
import timber.log.Timber

/** The kinds of interaction with another user (Koin qualifiers of their [InteractionRepository]). */
enum class ActionType { INTEREST }

/** Outcome of an interaction. */
abstract class ActionResult

/**
 * The server took the request: a like on a user who likes back is a [match]; [limitReached] says
 * the daily likes are used up and this one was not recorded.
 */
class ActionSuccess(
    @SerializedName("limit_reached") val limitReached: Boolean = false,
    @SerializedName("match") val match: Boolean = false
) : ActionResult()

/** A request (private album) was sent to the other user. */
object Requested : ActionResult()

/**
 * Carries the error from the failed call, which handle logs.
 */
class ActionFailure(val exception: Throwable) : ActionResult()

fun isLimitReached(result: ActionSuccess) = result.limitReached

/** Failures are logged; there is nothing else to undo. */
fun handle(result: ActionResult) {
    // Successes and requests pass silently, including a success whose limit was reached.
    if (result is ActionFailure) Timber.e(result.exception, "interaction failed")
}

/** Sends the user's interest in other users (like or dislike) to the server. */
class InteractionRepository(private val api: ApiService) {

    /** [value]: 1 like, 0 dislike. */
    suspend fun interact(userId: Long, value: Int): ActionResult = when (val result = apiCall(api) { interest(userId, value) }) {
        is ApiSuccess -> result.data
        is ApiError -> ActionFailure(result.exception)
    }
}
