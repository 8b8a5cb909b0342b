// Stand-in backend: sessions, login, Facebook login, e-mail confirmation and promos.
package backend

import backend.Backend.Companion.error
import backend.Backend.Companion.ok
import backend.Backend.Companion.signedIn
import it.dorrozo.dating.model.FbLoginRequest
import it.dorrozo.dating.model.FbLoginResponse
import it.dorrozo.dating.model.FbUserData
import it.dorrozo.dating.model.LoginRequest
import it.dorrozo.dating.model.LoginResponse
import it.dorrozo.dating.model.Promo
import it.dorrozo.dating.model.PromoResponse
import it.dorrozo.dating.model.VerificationResponse
import java.util.UUID

private val EMAIL = Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")

internal fun Backend.accessRoutes() {
    route("GET", "session") { call ->
        call.signedIn { account ->
            val result = when {
                !account.emailVerified -> VerificationResponse.PENDING
                !account.profileComplete -> VerificationResponse.INCOMPLETE
                else -> VerificationResponse.VERIFIED
            }
            ok(VerificationResponse(result, account.email, sessionUser(account)))
        }
    }
    route("POST", "email/confirm") { call ->
        val code = call.query("link")?.let { okhttp3.HttpUrl.parse(it)?.queryParameter("code") }
        val account = confirmationCodes.remove(code) ?: return@route error(404)
        account.emailVerified = true
        ok()
    }
    route("POST", "email/resend") { call ->
        call.signedIn { account ->
            if (account.emailVerified) error(400, "${account.email} is already confirmed")
            else ok().also { confirmationLink(account) }
        }
    }
    route("POST", "email") { call ->
        call.signedIn { account ->
            val email = call.query("email").orEmpty()
            when {
                !EMAIL.matches(email) -> error(400, "$email is not a valid address")
                accounts.any { it !== account && it.email.equals(email, true) } -> error(400, "$email is already in use")
                else -> {
                    account.email = email
                    account.emailVerified = false
                    confirmationLink(account)
                    ok()
                }
            }
        }
    }
    route("GET", "promo") { call ->
        ok(PromoResponse(call.query("link")?.takeIf { it in promos }?.let { Promo(emptyList(), emptyList(), Long.MAX_VALUE) }))
    }
    route("POST", "login") { call ->
        val request = call.json(LoginRequest::class.java)
        val account = accounts.find { it.email.equals(request.login, true) || it.username.equals(request.login, true) }
        when {
            account == null -> error(401)
            account.password == null -> error(403)
            account.password != request.password -> error(401)
            else -> ok(login(account)).also { account.deviceId = request.deviceId }
        }
    }
    route("POST", "login/facebook") { call ->
        val request = call.json(FbLoginRequest::class.java)
        val profile = facebookProfiles[request.token] ?: return@route error(401)
        val email = profile.get("email")?.asString
        val byId = accounts.find { it.facebookId == request.token }
        val byEmail = accounts.find { email != null && it.email.equals(email, true) }
        when {
            byId != null -> ok(FbLoginResponse(false, login(byId), null, true))
            byEmail != null && byEmail.facebookId == null -> error(403)
            byEmail != null -> error(409)
            else -> ok(FbLoginResponse(true, null, Backend.GSON.fromJson(profile, FbUserData::class.java), email != null))
        }
    }
    route("POST", "password/reset") { call ->
        val email = call.query("email").orEmpty()
        when {
            !EMAIL.matches(email) -> error(400)
            accounts.none { it.email.equals(email, true) } -> error(404)
            else -> ok()
        }
    }
}

internal fun Backend.login(account: Backend.Account) = LoginResponse(tokenFor(account), UUID.randomUUID().toString(), account.id.toString())

/** The link of the confirmation e-mail the server would send. */
fun Backend.confirmationLink(account: Backend.Account): String {
    val code = UUID.randomUUID().toString()
    confirmationCodes[code] = account
    return "https://selneria.com/confirm?code=$code"
}
