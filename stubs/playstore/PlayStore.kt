// Stand-in for the Play Store side of Play Billing (the store app and Google's servers are not on
// this host): the app's products with their prices, a BillingClient that takes the place of the
// library's once install() has run (the test Application runs it), and the purchases it issued, which
// the backend stand-in asks about. A billing flow answers unpaid (user cancelled) unless a test's
// own call arranges the next one.
package playstore

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClient.SkuType
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ConsumeResponseListener
import com.android.billingclient.api.PriceChangeConfirmationListener
import com.android.billingclient.api.PriceChangeFlowParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchaseHistoryResponseListener
import com.android.billingclient.api.PurchasesResponseListener
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener
import org.json.JSONObject
import org.koin.core.context.loadKoinModules
import org.koin.dsl.module
import java.util.UUID

object PlayStore {

    class Product(val sku: String, val type: String, val title: String, val priceMicros: Long, val period: String = "")

    /** A purchase the store issued; it stays owned until consumed. */
    class Issued(val token: String, val sku: String, val type: String, var acknowledged: Boolean = false)

    val products = listOf(
        Product("premium_1m", SkuType.SUBS, "Premium 1 month", 9_990_000, "P1M"),
        Product("premium_6m", SkuType.SUBS, "Premium 6 months", 35_940_000, "P6M"),
        Product("premium_12m", SkuType.SUBS, "Premium 12 months", 59_880_000, "P1Y"),
        Product("credits_10", SkuType.INAPP, "10 credits", 1_990_000),
        Product("credits_50", SkuType.INAPP, "50 credits", 7_990_000),
        Product("credits_100", SkuType.INAPP, "100 credits", 12_990_000),
    )

    /** Every purchase token the store issued, owned or consumed. */
    val issued = mutableMapOf<String, Issued>()
    private val owned = mutableListOf<Issued>()
    private var nextPurchase = BillingResponseCode.USER_CANCELED

    /** The next billing flow is paid (a test's call: the user confirms and pays). */
    fun payNextPurchase() = answerNextPurchase(BillingResponseCode.OK)

    /** The next billing flow ends with [responseCode] (a test's call). */
    fun answerNextPurchase(responseCode: Int) {
        nextPurchase = responseCode
    }

    /** Empties the store and makes the app's BillingClient definition hand out this store's client. */
    fun install() {
        loadKoinModules(module(override = true) { factory<BillingClient> { (listener: PurchasesUpdatedListener) -> Client(listener) } })
        issued.clear()
        owned.clear()
        nextPurchase = BillingResponseCode.USER_CANCELED
    }

    private fun result(code: Int) = BillingResult.newBuilder().setResponseCode(code).build()

    private fun Product.details() = SkuDetails(
        JSONObject().put("productId", sku).put("type", type).put("title", title).put("description", title)
            .put("price", "€%.2f".format(java.util.Locale.US, priceMicros / 1e6)).put("price_amount_micros", priceMicros)
            .put("price_currency_code", "EUR").put("subscriptionPeriod", period).toString()
    )

    /**
     * Signed with the fixed text "signature", so a real check of Google Play's signature on this
     * purchase would fail.
     */
    private fun Issued.purchase() = Purchase(
        JSONObject().put("orderId", "GPA.$token").put("packageName", "com.selneria.app").put("productId", sku)
            .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0).put("purchaseToken", token)
            .put("acknowledged", acknowledged).toString(), "signature"
    )

    /** The store's answers, on the main thread as the real client gives them. */
    private class Client(private val listener: PurchasesUpdatedListener) : BillingClient() {
        private val main = Handler(Looper.getMainLooper())
        private var connected = false

        override fun isReady() = connected
        override fun getConnectionState() = if (connected) BillingClient.ConnectionState.CONNECTED else BillingClient.ConnectionState.DISCONNECTED
        override fun endConnection() {
            connected = false
        }

        // Connects at once and always answers OK, while the real client binds to the Play Store
        // service and can report errors such as BILLING_UNAVAILABLE.
        override fun startConnection(listener: BillingClientStateListener) {
            connected = true
            main.post { listener.onBillingSetupFinished(result(BillingResponseCode.OK)) }
        }

        // Like the other queries here, this answers without checking connected, while the real
        // client replies SERVICE_DISCONNECTED before a connection is set up.
        override fun querySkuDetailsAsync(params: SkuDetailsParams, listener: SkuDetailsResponseListener) {
            val details = products.filter { it.type == params.skuType && it.sku in params.skusList }.map { it.details() }
            main.post { listener.onSkuDetailsResponse(result(BillingResponseCode.OK), details) }
        }

        override fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
            // The library hands the chosen product on only through its minified accessor.
            val details = params.zzj().first()
            val code = if (owned.any { it.sku == details.sku }) BillingResponseCode.ITEM_ALREADY_OWNED else nextPurchase
            // Unlike the real flow, no purchase screen is shown, and an arranged answer serves one
            // flow only before reverting to user cancelled.
            nextPurchase = BillingResponseCode.USER_CANCELED
            val bought = if (code == BillingResponseCode.OK) {
                Issued(UUID.randomUUID().toString(), details.sku, details.type).also { issued[it.token] = it; owned += it }
            } else null
            main.post { listener.onPurchasesUpdated(result(code), bought?.let { listOf(it.purchase()) }) }
            return result(BillingResponseCode.OK)
        }

        override fun queryPurchasesAsync(skuType: String, listener: PurchasesResponseListener) {
            val purchases = owned.filter { it.type == skuType }.map { it.purchase() }
            main.post { listener.onQueryPurchasesResponse(result(BillingResponseCode.OK), purchases) }
        }

        override fun queryPurchases(skuType: String) =
            Purchase.PurchasesResult(result(BillingResponseCode.OK), owned.filter { it.type == skuType }.map { it.purchase() })

        override fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: AcknowledgePurchaseResponseListener) {
            val purchase = owned.find { it.token == params.purchaseToken }?.also { it.acknowledged = true }
            main.post { listener.onAcknowledgePurchaseResponse(result(if (purchase != null) BillingResponseCode.OK else BillingResponseCode.ITEM_NOT_OWNED)) }
        }

        override fun consumeAsync(params: ConsumeParams, listener: ConsumeResponseListener) {
            val removed = owned.removeAll { it.token == params.purchaseToken && it.type == SkuType.INAPP }
            val code = if (removed) BillingResponseCode.OK else BillingResponseCode.ITEM_NOT_OWNED
            main.post { listener.onConsumeResponse(result(code), params.purchaseToken) }
        }

        // Every feature reports unsupported here, while the real client answers per feature and
        // device.
        override fun isFeatureSupported(feature: String) = result(BillingResponseCode.FEATURE_NOT_SUPPORTED)

        // Purchase history is never given here, while the real client returns the user's past
        // purchases.
        override fun queryPurchaseHistoryAsync(skuType: String, listener: PurchaseHistoryResponseListener) {
            main.post { listener.onPurchaseHistoryResponse(result(BillingResponseCode.FEATURE_NOT_SUPPORTED), null) }
        }

        // No price-change dialog is shown, and the answer is always unsupported.
        override fun launchPriceChangeConfirmationFlow(activity: Activity, params: PriceChangeFlowParams, listener: PriceChangeConfirmationListener) {
            main.post { listener.onPriceChangeConfirmationResult(result(BillingResponseCode.FEATURE_NOT_SUPPORTED)) }
        }
    }
}
