// Stand-in backend: the account menus' calls: notification settings, password change, account deletion.
package backend

import backend.Backend.Companion.error
import backend.Backend.Companion.ok
import backend.Backend.Companion.signedIn
import it.dorrozo.dating.model.UpdatePasswordRequest
import it.dorrozo.dating.model.UserSettings

private val PASSWORD = Regex("\\S{6,}")

internal fun Backend.menusRoutes() {
    route("GET", "settings") { call -> call.signedIn { account -> ok(account.settings) } }
    route("PUT", "settings") { call ->
        call.signedIn { account ->
            account.settings = call.json(UserSettings::class.java)
            ok()
        }
    }
    route("POST", "password") { call ->
        call.signedIn { account ->
            val request = call.json(UpdatePasswordRequest::class.java)
            when {
                account.password == null || account.password != request.oldPassword -> error(406)
                // A new password must follow the rules and differ from the current one.
                !PASSWORD.matches(request.newPassword) || request.newPassword == account.password -> error(400)
                else -> ok().also { account.password = request.newPassword }
            }
        }
    }
    route("DELETE", "account") { call ->
        call.signedIn { account ->
            accounts.remove(account)
            tokens.values.removeAll { it === account }
            ok()
        }
    }
}
