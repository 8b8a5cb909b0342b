// Stand-in backend: the signed-in user's own album (photos by album, visibility, delete, profile
// picture) and their own info (load, and update with the checks of signup's fields).
package backend

import backend.Backend.Companion.error
import backend.Backend.Companion.ok
import backend.Backend.Companion.signedIn
import it.dorrozo.dating.model.MyInfo
import it.dorrozo.dating.model.UpdateMyInfoRequest
import it.dorrozo.dating.view.AuthError

internal fun Backend.albumRoutes() {
    route("GET", "me/photos") { call ->
        call.signedIn { me -> ok(if (call.query("type") == "1") me.privatePhotos else me.publicPhotos) }
    }
    route("POST", "me/photos/{}/visibility") { call ->
        call.signedIn { me ->
            val photo = ownPhoto(me, call) ?: return@signedIn error(404)
            // The profile picture stays public.
            if (photo == me.photo) return@signedIn error(409)
            me.publicPhotos -= photo
            me.privatePhotos -= photo
            (if (call.query("type") == "1") me.privatePhotos else me.publicPhotos) += photo
            ok()
        }
    }
    route("DELETE", "me/photos/{}") { call ->
        call.signedIn { me ->
            val photo = ownPhoto(me, call) ?: return@signedIn error(404)
            if (photo == me.photo) error(409) else ok().also { me.publicPhotos -= photo; me.privatePhotos -= photo }
        }
    }
    route("POST", "me/photos/{}/profile") { call ->
        call.signedIn { me ->
            val photo = me.publicPhotos.find { it.id.toString() == call.pathParams[0] } ?: return@signedIn error(404)
            ok().also { me.photo = photo }
        }
    }
    route("GET", "me") { call ->
        call.signedIn { me ->
            ok(MyInfo(me.username, me.birthday.toString(), me.city, me.email, me.info, me.publicPhotos.toList(), me.privatePhotos.toList()))
        }
    }
    route("PUT", "me") { call ->
        call.signedIn { me ->
            val request = call.json(UpdateMyInfoRequest::class.java)
            val city = CITIES.find { it.id == request.city.id }
            usernameError(request.username, me)?.let(::fieldError)
                ?: if (city == null) fieldError(AuthError.UNKNOWN)
                else ok().also { me.username = request.username; me.city = city; me.info = request.values }
        }
    }
}

private fun ownPhoto(me: Backend.Account, call: Backend.Call) =
    (me.publicPhotos + me.privatePhotos).find { it.id.toString() == call.pathParams[0] }
