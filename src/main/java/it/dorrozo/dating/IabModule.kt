/*
 * Koin module of in-app billing.
 */
package it.dorrozo.dating

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.PurchasesUpdatedListener
import it.dorrozo.dating.analytics.Analytics
import it.dorrozo.dating.notifications.RemoteConfig
import it.dorrozo.dating.viewmodel.IabViewModel
import org.koin.android.ext.koin.androidContext
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

/** Purchases: the products' config, analytics, Play Billing's client and the billing view model of each product type. */
val iabModule = module {
    single { Analytics(get()) }
    single { RemoteConfig(androidContext()) }
    // As a factory, each call builds a new BillingClient bound to the listener passed in; pending
    // purchases are enabled, which Play Billing requires.
    factory { (listener: PurchasesUpdatedListener) ->
        BillingClient.newBuilder(androidContext()).setListener(listener).enablePendingPurchases().build()
    }
    // There is one IabViewModel per product type, given as the parameter.
    viewModel { (skuType: String) -> IabViewModel(skuType, get(), get(), get()) }
}
