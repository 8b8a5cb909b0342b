// Stand-in backend: other users' profiles, blocks, photo reports, favourites and private
// album requests.
package backend

import backend.Backend.Companion.error
import backend.Backend.Companion.ok
import backend.Backend.Companion.signedIn
import it.dorrozo.dating.model.Photo
import it.dorrozo.dating.model.UserInfo

internal fun Backend.profilesRoutes() {
    route("GET", "users/{}") { call ->
        call.signedIn { me -> other(call)?.let { addNotification(it, me, "visits"); ok(userInfo(me, it)) } ?: error(404) }
    }
    route("POST", "users/{}/block") { call ->
        call.signedIn { me -> other(call)?.let { me.blocked += it.id; ok() } ?: error(404) }
    }
    route("POST", "photos/{}/report") { call ->
        call.signedIn { me ->
            val id = call.pathParams[0].toLong()
            if (accounts.none { a -> (a.publicPhotos + a.privatePhotos).any { it.id == id } }) error(404)
            else ok().also { photoReports += me.id to id }
        }
    }
    route("GET", "favorites") { call ->
        call.signedIn { me -> ok(accounts.filter { it.id in me.favorites }.map { userFor(me, it, 0.0) }) }
    }
    route("PUT", "favorites/{}") { call ->
        call.signedIn { me -> other(call)?.let { me.favorites += it.id; ok() } ?: error(404) }
    }
    route("DELETE", "favorites/{}") { call ->
        call.signedIn { me -> me.favorites -= call.pathParams[0].toLong(); ok() }
    }
    route("POST", "users/{}/private/request") { call ->
        call.signedIn { me ->
            val other = other(call) ?: return@signedIn error(404)
            if (other.privatePhotos.isEmpty()) error(400, "${other.username} has no private album")
            else ok().also { requestPrivatePics(other, me) }
        }
    }
    route("POST", "users/{}/private/album-request") { call ->
        call.signedIn { me ->
            val other = other(call) ?: return@signedIn error(404)
            if (other.privatePhotos.isNotEmpty()) error(400, "${other.username} has a private album")
            else ok().also { privateAccess[me.id to other.id] = 7 }
        }
    }
}

/** The account whose id is the call's first path parameter. */
internal fun Backend.other(call: Backend.Call) = accounts.find { it.id.toString() == call.pathParams[0] }

/** [owner]'s profile as [viewer] sees it: private photos locked (status -1, no address) until granted. */
fun Backend.userInfo(viewer: Backend.Account, owner: Backend.Account): UserInfo {
    val access = privateAccess[viewer.id to owner.id] ?: 0
    val private = if (access == 2) owner.privatePhotos.toList() else owner.privatePhotos.map { Photo(it.id, "", "", -1) }
    return UserInfo(owner.id, owner.info, owner.publicPhotos.toList(), private, access, owner.id in viewer.favorites)
}

/** Adds a photo to [account]'s public or private album. */
fun Backend.addPhoto(account: Backend.Account, private: Boolean = false) = nextId().let { id ->
    Photo(id, "${baseUrl}photos/$id/${id}_thumb.jpg", "${baseUrl}photos/$id/$id.jpg")
        .also { (if (private) account.privatePhotos else account.publicPhotos) += it }
}
