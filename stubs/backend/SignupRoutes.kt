// Stand-in backend: the signup checks, the city search (over the places of DiscoveryRoutes),
// registration, photo uploads (stored and served back) and the completion of a new profile.
package backend

import backend.Backend.Companion.GSON
import backend.Backend.Companion.ok
import backend.Backend.Companion.signedIn
import it.dorrozo.dating.model.FbSignupRequest
import it.dorrozo.dating.model.Photo
import it.dorrozo.dating.model.SignupRequest
import it.dorrozo.dating.view.AuthError
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import java.time.LocalDate
import java.time.Period

/** A photo someone uploaded: its album type (0 public, 1 private) and the JPEG as sent. */
class Upload(val account: Backend.Account, val photo: Photo, val type: Int, val bytes: ByteArray)

private val USERNAME = Regex("[A-Za-z0-9_.]{3,20}")
private val FORBIDDEN = listOf("admin", "selneria", "moderator")
private val EMAIL = Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")

/** A refused field: HTTP 409 with the error's code. */
internal fun fieldError(error: AuthError) = MockResponse().setResponseCode(409).setBody(GSON.toJson(mapOf("code" to error.code)))

internal fun Backend.usernameError(username: String, self: Backend.Account? = null) = when {
    !USERNAME.matches(username) -> AuthError.INVALID_USERNAME
    FORBIDDEN.any { username.contains(it, ignoreCase = true) } -> AuthError.FORBIDDEN_USERNAME
    accounts.any { it !== self && it.username.equals(username, true) } -> AuthError.EXISTING_USERNAME
    else -> null
}

private fun Backend.emailError(email: String) = when {
    !EMAIL.matches(email) -> AuthError.INVALID_EMAIL
    accounts.any { it.email.equals(email, true) } -> AuthError.EXISTING_EMAIL
    else -> null
}

private fun birthdayError(birthday: String) = runCatching { Period.between(LocalDate.parse(birthday), LocalDate.now()).years }
    .getOrNull().let { age -> AuthError.INVALID_BIRTHDAY.takeIf { age == null || age !in 18..99 } }

/** The checks registration makes on every answer; the first refusal, or null. */
private fun Backend.signupError(username: String, email: String, birthday: String, city: Long, gender: Int, lookingFor: Int) =
    usernameError(username) ?: emailError(email) ?: birthdayError(birthday)
        ?: AuthError.UNKNOWN.takeIf { CITIES.none { it.id == city } || gender !in 1..2 || lookingFor !in 1..2 }

internal fun Backend.signupRoutes() {
    route("GET", "signup/username") { call ->
        usernameError(call.query("username").orEmpty())?.let(::fieldError) ?: ok()
    }
    route("GET", "signup/email") { call ->
        emailError(call.query("email").orEmpty())?.let(::fieldError) ?: ok()
    }
    route("GET", "cities") { call ->
        val query = call.query("q").orEmpty().trim()
        val country = call.query("country")
        ok(CITIES.filter { query.isNotEmpty() && it.name.startsWith(query, true) }
            .sortedBy { city -> COUNTRIES.find { it.id == city.countryId }?.name != country })
    }
    route("POST", "signup") { call ->
        val request = call.json(SignupRequest::class.java)
        with(request) { signupError(username, email, birthday, city, gender, lookingFor) }?.let(::fieldError)
            ?: AuthError.INVALID_PASSWORD.takeIf { request.password.length < 6 }?.let(::fieldError)
            ?: ok(login(with(request) { register(username, email, password, gender, city, birthday, lookingFor, false) }))
    }
    route("POST", "signup/facebook") { call ->
        val request = call.json(FbSignupRequest::class.java)
        when {
            request.fbId !in facebookProfiles || accounts.any { it.facebookId == request.fbId } -> Backend.error(409)
            else -> with(request) { signupError(username, email, birthday, city, gender, lookingFor) }?.let(::fieldError)
                ?: ok(login(with(request) { register(username, email, null, gender, city, birthday, lookingFor, emailVerified) }
                    .apply { facebookId = request.fbId }))
        }
    }
    route("POST", "photos") { call ->
        call.signedIn { account ->
            val bytes = call.multipartFile("photo") ?: return@signedIn Backend.error(400, "no photo")
            val id = nextId()
            val photo = Photo(id, "${baseUrl}photos/$id/${id}_thumb.jpg", "${baseUrl}photos/$id/$id.jpg")
            uploads += Upload(account, photo, call.query("type")?.toIntOrNull() ?: 0, bytes)
            (if (call.query("type") == "1") account.privatePhotos else account.publicPhotos) += photo
            if (call.query("profile") == "true") {
                account.photo = photo
                account.profileComplete = true
            }
            ok(photo)
        }
    }
    route("GET", "photos/{}/{}") { call ->
        uploads.find { it.photo.id.toString() == call.pathParams[0] }
            ?.let { MockResponse().setBody(Buffer().write(it.bytes)).setHeader("Content-Type", "image/jpeg") }
            ?: Backend.error(404)
    }
    route("POST", "profile/complete") { call ->
        call.signedIn { account -> ok().also { account.profileComplete = true } }
    }
}

/** A new account of the signup: its profile is complete once it has its picture (or says it has none). */
private fun Backend.register(username: String, email: String, password: String?, gender: Int, city: Long, birthday: String,
                             lookingFor: Int, emailVerified: Boolean) =
    createAccount(username, email, password) {
        this.gender = gender
        this.birthday = LocalDate.parse(birthday)
        this.lookingFor = lookingFor
        this.city = CITIES.first { it.id == city }
        this.emailVerified = emailVerified
        profileComplete = false
    }.also { if (!emailVerified) confirmationLink(it) }

/** The bytes of the part named [name] of a multipart/form-data body. */
private fun Backend.Call.multipartFile(name: String): ByteArray? {
    val boundary = request.getHeader("Content-Type")?.substringAfter("boundary=", "")?.takeIf { it.isNotEmpty() } ?: return null
    val body = request.body.clone().readByteArray()
    val text = String(body, Charsets.ISO_8859_1)
    val start = text.indexOf("name=\"$name\"").takeIf { it >= 0 } ?: return null
    val from = text.indexOf("\r\n\r\n", start) + 4
    val to = text.indexOf("\r\n--$boundary", from)
    return body.copyOfRange(from, to)
}
