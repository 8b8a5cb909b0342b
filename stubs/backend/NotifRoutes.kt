// Stand-in backend: notifications (what other accounts' visits, likes, matches and private-picture
// requests leave for an account), read marks, deletion, and the answers to private-picture requests.
package backend

import backend.Backend.Companion.error
import backend.Backend.Companion.ok
import backend.Backend.Companion.signedIn
import it.dorrozo.dating.model.Notification
import it.dorrozo.dating.model.NotificationMapper

/** One notification of [to]: [from] did [type] ("visits", "encounters", "matches", "privreq"). */
class Notice(val id: Long, val to: Backend.Account, val from: Backend.Account, val type: String, var status: Int,
             val time: Long = System.currentTimeMillis() / 1000, var isNew: Boolean = true)

/** Leaves [to] a notification of [from]'s visit, like, match or request. */
fun Backend.addNotification(to: Backend.Account, from: Backend.Account, type: String, status: Int = 0) =
    Notice(nextId(), to, from, type, status).also { notices += it }

/** [requester] asks to see [owner]'s private photos: pending, and [owner] is told. */
fun Backend.requestPrivatePics(owner: Backend.Account, requester: Backend.Account) {
    privateAccess[requester.id to owner.id] = 1
    addNotification(owner, requester, "privreq", Notification.STATUS_INCOMING_PENDING)
}

/** [owner] answers [requester]'s request: access granted or denied, and both are told. */
fun Backend.answerPrivateRequest(owner: Backend.Account, requester: Backend.Account, yes: Boolean) {
    privateAccess[requester.id to owner.id] = if (yes) 2 else 3
    notices.filter { it.to === owner && it.from === requester && it.type == "privreq" }
        .forEach { it.status = if (yes) Notification.STATUS_INCOMING_ACCEPTED else Notification.STATUS_INCOMING_DENIED }
    addNotification(requester, owner, "privreq",
        if (yes) Notification.STATUS_OUTGOING_ACCEPTED else Notification.STATUS_OUTGOING_DENIED)
}

internal fun Backend.notifRoutes() {
    route("GET", "notifications") { call ->
        call.signedIn { account ->
            // Who did what stays hidden from non-premium accounts, but for requests, which they answer.
            val premium = NotificationMapper.isSubscribed(sessionUser(account))
            ok(notices.filter { it.to === account }.sortedByDescending { it.time }.map {
                val visible = premium || it.type == "privreq"
                Notification(it.id, it.type, if (visible) userFor(account, it.from, 0.0) else null, it.time, it.isNew, visible, it.status)
            })
        }
    }
    route("POST", "notifications/read") { call ->
        call.signedIn { account -> ok().also { notices.filter { it.to === account }.forEach { it.isNew = false } } }
    }
    route("DELETE", "notifications/{}/{}") { call ->
        call.signedIn { account ->
            val (type, id) = call.pathParams
            if (notices.removeAll { it.to === account && it.type == type && it.id.toString() == id }) ok() else error(404)
        }
    }
    route("DELETE", "notifications") { call ->
        call.signedIn { account -> ok().also { notices.removeAll { it.to === account } } }
    }
    route("POST", "users/{}/private/answer") { call ->
        call.signedIn { owner ->
            val requester = other(call) ?: return@signedIn error(404)
            val answer = call.query("answer")
            when {
                answer != "yes" && answer != "no" -> error(400, "answer must be yes or no")
                privateAccess[requester.id to owner.id] != 1 -> error(404, "no pending request")
                else -> ok().also { answerPrivateRequest(owner, requester, answer == "yes") }
            }
        }
    }
}
