// Stand-in backend: purchase verification. It grants premium or credits only for a purchase token
// the Play Store stand-in issued, once per token.
package backend

import backend.Backend.Companion.error
import backend.Backend.Companion.ok
import backend.Backend.Companion.signedIn
import it.dorrozo.dating.model.PurchaseVerificationResponse
import playstore.PlayStore

/** What each product gives: days of premium or credits. */
private val PREMIUM_DAYS = mapOf("premium_1m" to 30, "premium_6m" to 182, "premium_12m" to 365)
private val CREDITS = mapOf("credits_10" to 10, "credits_50" to 50, "credits_100" to 100)

internal fun Backend.purchaseRoutes() {
    route("POST", "purchases") { call ->
        call.signedIn { account ->
            val token = call.query("token")
            val purchase = PlayStore.issued[token]
            when {
                purchasesDown -> error(503)
                purchase == null || purchase.sku != call.query("sku") || purchase.type != call.query("type") ->
                    error(400, "unknown purchase")
                grantedPurchases.getOrPut(purchase.token) { account.id.also { grant(account, purchase.sku) } } != account.id ->
                    error(409, "the purchase belongs to another account")
                else -> ok(PurchaseVerificationResponse(1, account.status, account.credits, account.subEnd))
            }
        }
    }
}

private fun grant(account: Backend.Account, sku: String) {
    PREMIUM_DAYS[sku]?.let { days -> account.subEnd = maxOf(account.subEnd, System.currentTimeMillis() / 1000) + days * 86_400L }
    account.credits += CREDITS[sku] ?: 0
}
