/*
 * Dispatches a Play Billing response code to one of the subclass's handlers; a subclass implements
 * all of them and calls onResponseCode with a code.
 */
package it.dorrozo.dating.billing

import com.android.billingclient.api.BillingClient.BillingResponseCode

/** Reacts to a Play Billing response code, one handler per kind of answer. */
abstract class BillingListener {

    abstract fun onComplete()
    abstract fun onUnavailable()
    abstract fun onDeveloperError()
    abstract fun onFatalError()
    abstract fun onErrorRetry()
    abstract fun onError()
    abstract fun onAlreadyOwned()
    abstract fun onItemUnavailable()
    abstract fun onNetworkError()
    abstract fun onDisconnected()
    abstract fun onUserCanceled()

    /**
     * SERVICE_UNAVAILABLE goes to onNetworkError and SERVICE_TIMEOUT to onErrorRetry; any code not
     * listed, such as FEATURE_NOT_SUPPORTED, falls to onFatalError.
     */
    fun onResponseCode(code: Int) = when (code) {
        BillingResponseCode.OK -> onComplete()
        BillingResponseCode.USER_CANCELED -> onUserCanceled()
        BillingResponseCode.SERVICE_UNAVAILABLE -> onNetworkError()
        BillingResponseCode.BILLING_UNAVAILABLE -> onUnavailable()
        BillingResponseCode.ITEM_UNAVAILABLE -> onItemUnavailable()
        BillingResponseCode.DEVELOPER_ERROR -> onDeveloperError()
        BillingResponseCode.ERROR -> onError()
        BillingResponseCode.ITEM_ALREADY_OWNED -> onAlreadyOwned()
        BillingResponseCode.SERVICE_DISCONNECTED -> onDisconnected()
        BillingResponseCode.SERVICE_TIMEOUT -> onErrorRetry()
        else -> onFatalError()
    }
}
