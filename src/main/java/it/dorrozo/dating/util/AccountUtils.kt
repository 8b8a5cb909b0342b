/*
 * Account actions: opening the store page where the app's subscription is managed, and deleting
 * the account on the server.
 */
package it.dorrozo.dating.util

import android.content.Context
import it.dorrozo.dating.net.ApiService
import it.dorrozo.dating.net.apiCall
import it.dorrozo.dating.session.SessionManager
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.koin.core.context.KoinContextHandler

object AccountUtils {

    /** Opens the store's page where the user manages the app's subscription. */
    fun manageSubscription(access: SessionManager, ctx: Context) {
        BrowserUtils.openUrl(ctx, "https://play.google.com/store/account/subscriptions?package=${ctx.packageName}")
    }

    /**
     * Asks the server to delete the account of [access]'s session. The call outlives the screen and
     * the session, which the caller ends at once: it takes the token now.
     */
    fun deleteAccount(access: SessionManager, ctx: Context) {
        // The header is built before the launch, while the session's token can still be read.
        val authorization = "Bearer ${access.token}"
        val apiService = KoinContextHandler.get().get<ApiService>()
        // GlobalScope keeps the call running after the screen is gone. Its ApiResult is not used.
        GlobalScope.launch { apiCall(apiService) { deleteAccount(authorization) } }
    }
}
