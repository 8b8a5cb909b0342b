package it.dorrozo.dating.result

import com.google.gson.annotations.SerializedName
import timber.log.Timber

/** The outcome of an action on another user: a like, a private-album request. */
abstract class ActionResult

/** The server took the action; [limitReached]: the free allowance is used up, nothing was done. */
class ActionSuccess(@SerializedName("limit_reached") val limitReached: Boolean = false) : ActionResult()

/** The request was sent to the other user. */
object Requested : ActionResult()

class ActionFailure(val exception: Throwable) : ActionResult()

object ActionChecks {
    fun isLimitReached(result: ActionSuccess) = result.limitReached

    /** What every caller does with a result: a failure is logged. */
    fun handle(result: ActionResult) {
        if (result is ActionFailure) Timber.w(result.exception, "action failed")
    }
}
