/*
 * Runs purchases through Play Billing for one skuType. loadStatus connects to the store,
 * getProducts joins the products named in the remote config with the store's details, and
 * launchBillingFlow starts a purchase whose result comes back in onPurchasesUpdated. The backend
 * then checks each purchased item in verify, which copies the returned account status and credits
 * into the session. Only when the backend granted the purchase does verify consume or acknowledge
 * it in the store; sync does the same for purchases left unacknowledged.
 */
package it.dorrozo.dating.viewmodel

import android.app.Activity
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClient.SkuType
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import it.dorrozo.dating.billing.BillingException
import it.dorrozo.dating.billing.Product
import it.dorrozo.dating.billing.ProductMetadata
import it.dorrozo.dating.billing.PurchaseVerificationException
import it.dorrozo.dating.net.ApiError
import it.dorrozo.dating.net.ApiService
import it.dorrozo.dating.net.ApiSuccess
import it.dorrozo.dating.net.apiCall
import it.dorrozo.dating.notifications.RemoteConfig
import it.dorrozo.dating.session.SessionManager
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import org.koin.core.KoinComponent
import org.koin.core.get
import org.koin.core.parameter.parametersOf
import kotlin.coroutines.resume

/** A purchase the backend answered for: [responseCode] [GRANTED] when it gave premium or credits. */
class PurchaseResult(val responseCode: Int, val purchase: Purchase) {
    companion object {
        /**
         * Only this result makes verify consume or acknowledge the purchase in the store.
         */
        const val GRANTED = 1
    }
}

/**
 * Sells the products of [skuType] (subscriptions or in-app credits) through Play Billing; the
 * backend verifies each purchase and grants premium or credits, and the session takes the new state.
 */
class IabViewModel(
    private val skuType: String,
    private val apiService: ApiService,
    private val sessionManager: SessionManager,
    private val remoteConfig: RemoteConfig
) : ViewModel(), PurchasesUpdatedListener, KoinComponent {

    /**
     * Koin builds the client, given this view model as its parameter; onPurchasesUpdated here is
     * where purchase results are handled.
     */
    private val billingClient: BillingClient = get { parametersOf(this) }

    /** Billing response codes other than OK from connecting to the store. */
    val errors = MutableLiveData<Int?>()

    /** The last purchase: being verified, verified, or what failed. */
    val purchaseResult = MutableLiveData<Resource<PurchaseResult>?>()
    val purchases: LiveData<Resource<PurchaseResult>?> get() = purchaseResult

    /** The products last loaded. */
    var products: List<Product> = emptyList()
        private set

    /** Connects to the store if needed and gives its response code. */
    suspend fun loadStatus(): Int {
        // A ready client is reused without connecting again.
        if (billingClient.isReady) return BillingResponseCode.OK
        // The isActive checks keep the continuation from being resumed twice; a disconnect after
        // setup has finished goes to errors instead, through postValue since the callback's thread
        // is not known.
        val code = suspendCancellableCoroutine<Int> { cont ->
            billingClient.startConnection(object : BillingClientStateListener {
                override fun onBillingSetupFinished(result: BillingResult) {
                    if (cont.isActive) cont.resume(result.responseCode)
                }

                override fun onBillingServiceDisconnected() {
                    if (cont.isActive) cont.resume(BillingResponseCode.SERVICE_DISCONNECTED)
                    else errors.postValue(BillingResponseCode.SERVICE_DISCONNECTED)
                }
            })
        }
        if (code != BillingResponseCode.OK) errors.value = code
        return code
    }

    /** Verifies the purchases the store holds that were never delivered (e.g. the app stopped first). */
    suspend fun sync(skuType: String) {
        val owned = suspendCancellableCoroutine<List<Purchase>> { cont ->
            billingClient.queryPurchasesAsync(skuType) { _, list -> cont.resume(list) }
        }
        // Pending purchases and ones already acknowledged are skipped; the rest are verified one
        // after another.
        owned.filter { it.purchaseState == Purchase.PurchaseState.PURCHASED && !it.isAcknowledged }.forEach { verify(it) }
    }

    /** The products of [skuType] the config names, with the store's details; throws [BillingException]. */
    suspend fun getProducts(skuType: String): List<Product> {
        val metadata = productMetadata(skuType)
        val params = SkuDetailsParams.newBuilder().setType(skuType).setSkusList(metadata.map { it.sku }).build()
        val (result, details) = suspendCancellableCoroutine<Pair<BillingResult, List<SkuDetails>?>> { cont ->
            billingClient.querySkuDetailsAsync(params) { result, details -> cont.resume(result to details) }
        }
        if (result.responseCode != BillingResponseCode.OK) throw BillingException(result.responseCode)
        // Store details are joined to the config by sku, and details the config does not name are
        // dropped. For example, config skus a and b with store details for b only give one
        // product, b.
        products = details.orEmpty().mapNotNull { d -> metadata.find { it.sku == d.sku }?.let { Product(it, d) } }
        return products
    }

    fun launchBillingFlow(activity: Activity, skuDetails: SkuDetails) {
        val result = billingClient.launchBillingFlow(activity, BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build())
        // Only a failure to start the flow is reported here; the purchase itself arrives later in
        // onPurchasesUpdated.
        if (result.responseCode != BillingResponseCode.OK) purchaseResult.value = Resource.error(BillingException(result.responseCode))
    }

    override fun onPurchasesUpdated(result: BillingResult, purchases: MutableList<Purchase>?) {
        if (result.responseCode != BillingResponseCode.OK) {
            // Any non-OK code, such as a cancelled purchase, becomes an error result carrying that
            // code.
            purchaseResult.value = Resource.error(BillingException(result.responseCode))
        } else {
            // Each purchased item gets its own coroutine, so their results in purchaseResult may
            // arrive in any order.
            purchases.orEmpty().filter { it.purchaseState == Purchase.PurchaseState.PURCHASED }
                .forEach { viewModelScope.launch { verify(it) } }
        }
    }

    suspend fun retryVerification(purchase: Purchase) = verify(purchase)

    private suspend fun verify(purchase: Purchase) {
        purchaseResult.value = Resource.loading()
        // Only the purchase's first sku is sent, with its token.
        when (val result = apiCall(apiService) { verifyPurchase(skuType, purchase.skus.first(), purchase.purchaseToken) }) {
            is ApiSuccess -> {
                val status = result.data
                sessionManager.currentUser()?.let {
                    // The session takes the returned state whatever the result code, so a refused
                    // verification still updates it.
                    sessionManager.setUser(it.copy(accountStatus = status.status, credits = status.credits, subEnd = status.subEnd))
                }
                if (status.result == PurchaseResult.GRANTED) deliver(purchase)
                purchaseResult.value = Resource.success(PurchaseResult(status.result, purchase))
            }
            is ApiError -> purchaseResult.value = Resource.error(PurchaseVerificationException(purchase, result.exception))
        }
    }

    /** Tells the store the purchase is delivered: credits are consumed (to be bought again), a subscription acknowledged. */
    private fun deliver(purchase: Purchase) {
        if (skuType == SkuType.INAPP) {
            // Consuming lets the same credit product be bought again; the outcome of either call
            // is ignored.
            billingClient.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()) { _, _ -> }
        } else if (!purchase.isAcknowledged) {
            billingClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()) {}
        }
    }

    /**
     * first throws NoSuchElementException when the config names none of the purchase's skus.
     */
    fun getProductMetadata(purchase: Purchase, skuType: String): ProductMetadata =
        productMetadata(skuType).first { it.sku in purchase.skus }

    private fun productMetadata(skuType: String): List<ProductMetadata> {
        // Any type other than SUBS reads the in-app key.
        val key = if (skuType == SkuType.SUBS) ProductMetadata.KEY_SUB else ProductMetadata.KEY_INAPP
        return remoteConfig.config().get(key, Array<ProductMetadata>::class.java).orEmpty().toList()
    }

    override fun onCleared() = billingClient.endConnection()
}
