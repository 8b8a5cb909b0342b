/*
 * Shows the billing products of one SKU type and starts their purchase, sharing an IabViewModel
 * owned by the parent fragment. On view creation it builds its error listener and state view,
 * subscribes to the view model's error and purchase streams, then connects to billing and loads
 * products once the view is started. Failure codes from product loading, from the error stream and
 * from purchase results all go to BillingErrorListener, which picks a dialog, a snackbar or the
 * no-network view. NetworkErrorView switches between the product list and a retry view and records
 * which is showing, which the empty-list branch reads.
 */
package it.dorrozo.dating.view.iab

import android.os.Bundle
import android.text.SpannableString
import android.text.util.Linkify
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.os.bundleOf
import androidx.core.view.isGone
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.BillingClient
import com.google.firebase.analytics.FirebaseAnalytics
import com.selneria.app.R
import it.dorrozo.dating.ViewIds
import it.dorrozo.dating.analytics.Analytics
import it.dorrozo.dating.analytics.AnalyticsEvents
import it.dorrozo.dating.analytics.logSubscription
import it.dorrozo.dating.billing.BillingException
import it.dorrozo.dating.billing.BillingListener
import it.dorrozo.dating.billing.Product
import it.dorrozo.dating.billing.PurchaseVerificationException
import it.dorrozo.dating.notifications.RemoteConfig
import androidx.lifecycle.lifecycleScope
import it.dorrozo.dating.util.showIndefiniteSnackbar
import it.dorrozo.dating.viewmodel.IabViewModel
import it.dorrozo.dating.viewmodel.Resource
import kotlinx.coroutines.launch
import org.koin.android.ext.android.get
import org.koin.androidx.viewmodel.ext.android.getViewModel
import timber.log.Timber

class IabFragment : Fragment(R.layout.fragment_iab) {

    companion object {

        /**
         * The SKU type travels in the arguments bundle; the lazy skuType reads it with
         * requireNotNull, so a fragment built without this factory throws on first use of skuType.
         */
        fun newInstance(skuType: String): IabFragment {
            val fragment = IabFragment()
            fragment.arguments = bundleOf("skuType" to skuType)
            return fragment
        }

    }

    /**
     * Resolved from the parent fragment's scope, so the fragment must be nested, otherwise
     * requireParentFragment throws on first access.
     */
    private val viewModel: IabViewModel by lazy { requireParentFragment().getViewModel<IabViewModel>() }

    /**
     * Created in onViewCreated and nulled in onDestroyView; callers use ?. so late callbacks after
     * the view is gone do nothing.
     */
    private var stateView: NetworkErrorView? = null

    private var billingListener: BillingErrorListener? = null

    private val skuType: String by lazy { requireNotNull(arguments?.getString("skuType")) }

    /**
     * Only the subscription type is logged; for any other SKU type both analytics calls are
     * skipped.
     */
    private fun logSubscriptionView() {
        if (skuType == BillingClient.SkuType.SUBS) {
            get<Analytics>().logSubscription(skuType)
            get<FirebaseAnalytics>()
                .logEvent(AnalyticsEvents.SUBSCRIPTION_VIEW.eventName, bundleOf("content_type" to skuType))
        }
    }

    private fun observeErrors() {
        viewModel.errors.observe(
            viewLifecycleOwner,
            Observer {
                // Null values are ignored; any other code is handed to the listener, which is null
                // and skipped once the view is destroyed.
                if (it != null) billingListener?.onResponseCode(it)
            }
        )
    }

    private fun observePurchases() {
        viewModel.purchases.observe(viewLifecycleOwner, BillingResultObserver())
    }

    override fun onDestroyView() {
        super.onDestroyView()
        billingListener = null
        stateView = null
    }

    /**
     * The listener and state view are created before the observers and the load start, because
     * both paths call them through ?. and would silently drop early errors if they were still
     * null.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        billingListener = BillingErrorListener()
        stateView = NetworkErrorView()
        observeErrors()
        observePurchases()
        connectAndGetSkus()
    }

    private fun connectAndGetSkus() {
        // The block waits until the view lifecycle is STARTED; this method also runs again from
        // the retry button and the snackbar action, each call launching a fresh load.
        viewLifecycleOwner.lifecycleScope.launchWhenStarted {
            // Resets to the loading state: empty text hidden, spinner shown, list visible and any
            // no-network view hidden.
            requireView().findViewById<TextView>(ViewIds.tvNoSubs).isGone = true
            requireView().findViewById<ProgressBar>(ViewIds.progressBar).isVisible = true
            stateView?.showPremiumList()
            val status = viewModel.loadStatus()
            // Only an OK status goes on to sync and load products; any other status just hides the
            // spinner.
            if (status == BillingClient.BillingResponseCode.OK) {
                viewModel.sync(skuType)
                // A BillingException reports its code and becomes an empty list, so the
                // empty-state branch below still runs.
                val products = try {
                    viewModel.getProducts(skuType)
                } catch (e: BillingException) {
                    Timber.e(e, "IAB - getProducts(%s)", skuType)
                    billingListener?.onResponseCode(e.responseCode)
                    emptyList<Product>()
                }
                // For example, if the reported code led to showNoNetwork, isNoNetworkShown is true
                // and tvNoSubs stays gone; otherwise the empty text appears.
                if (products.isEmpty()) {
                    // The empty-state text stays hidden while the no-network view is shown
                    requireView().findViewById<TextView>(ViewIds.tvNoSubs).isGone =
                        stateView?.isNoNetworkShown == true
                    requireView().findViewById<ProgressBar>(ViewIds.progressBar).isGone = true
                } else {
                    // Sorted ascending by details.order, so products with orders 3, 1, 2 appear as
                    // 1, 2, 3.
                    val sorted = products.sortedBy { it.details.order }
                    val context = requireContext()
                    // The remote config price type is passed to the adapter along with the sorted
                    // products.
                    val priceType = readPriceType()
                    requireView().findViewById<RecyclerView>(ViewIds.rvPremium).adapter =
                        IabAdapter(context, priceType, sorted).also {
                            // A tap on a row's purchase action starts the billing flow for that
                            // product.
                            it.onPurchaseListener = { product ->
                                purchase(product)
                            }
                        }
                    requireView().findViewById<ProgressBar>(ViewIds.progressBar).isGone = true
                    // The view event is logged only when a non-empty list was shown.
                    logSubscriptionView()
                }
            } else {
                requireView().findViewById<ProgressBar>(ViewIds.progressBar).isGone = true
            }
        }
    }

    private fun readPriceType() = get<RemoteConfig>().config().get("products_price_type", String::class.java)

    private fun purchase(product: Product) {
        // Launched in the view lifecycle scope, so the flow launch is cancelled if the view is
        // destroyed first.
        viewLifecycleOwner.lifecycleScope.launch {
            requireActivity().let { activity ->
                viewModel.launchBillingFlow(activity, product.skuDetails)
            }
        }
    }

    /**
     * Inner so each handler can use the fragment's context, strings, navigation and state view.
     */
    inner class BillingErrorListener : BillingListener() {

        override fun onComplete() {}

        override fun onUnavailable() {
            // A detached fragment has no context, so no dialog is shown then.
            context?.let { context ->
                val dialog = AlertDialog.Builder(context, R.style.ThemeOverlay_MaterialComponents_Dialog_Alert)
                val website = getString(R.string.help_website)
                val message = SpannableString(getString(R.string.billing_error_unavailable, website))
                Linkify.addLinks(message, Linkify.WEB_URLS)
                dialog.setMessage(message)
                dialog.setCancelable(false)
                // Closing leaves this screen; runCatching absorbs a failure when no navigation
                // controller is found.
                dialog.setPositiveButton(R.string.button_close) { _, _ ->
                    runCatching { findNavController().navigateUp() }
                }
                dialog.show()
            }
        }

        override fun onDeveloperError() {
            context?.let { context ->
                val dialog = AlertDialog.Builder(context, R.style.ThemeOverlay_MaterialComponents_Dialog_Alert)
                val email = getString(R.string.help_support_email)
                val message = SpannableString(getString(R.string.billing_error_developer, email))
                Linkify.addLinks(message, Linkify.EMAIL_ADDRESSES)
                dialog.setMessage(message)
                dialog.setCancelable(false)
                dialog.setPositiveButton(R.string.button_close) { _, _ ->
                    runCatching { findNavController().navigateUp() }
                }
                dialog.show()
            }
        }

        override fun onFatalError() {
            context?.let { context ->
                val dialog = AlertDialog.Builder(context, R.style.ThemeOverlay_MaterialComponents_Dialog_Alert)
                val website = getString(R.string.help_website)
                val message = SpannableString(getString(R.string.billing_error_fatal, website))
                Linkify.addLinks(message, Linkify.WEB_URLS)
                dialog.setMessage(message)
                dialog.setCancelable(false)
                // Unlike the unavailable and developer dialogs, closing here only dismisses and
                // stays on the screen.
                dialog.setPositiveButton(R.string.button_close, null)
                dialog.show()
            }
        }

        override fun onErrorRetry() {
            // A retryable error shows the same dialog as a fatal one.
            onFatalError()
        }

        /**
         * A generic error reuses the unavailable dialog, which navigates up on close.
         */
        override fun onError() = onUnavailable()

        override fun onAlreadyOwned() {
            context?.let { context ->
                val dialog = AlertDialog.Builder(context, R.style.ThemeOverlay_MaterialComponents_Dialog_Alert)
                dialog.setMessage(R.string.billing_error_already_owned)
                dialog.setPositiveButton(R.string.button_close, null)
                dialog.show()
            }
        }

        override fun onItemUnavailable() {
            context?.let { context ->

                val dialog = AlertDialog.Builder(context, R.style.ThemeOverlay_MaterialComponents_Dialog_Alert)
                dialog.setMessage(R.string.billing_error_item_unavailable)
                dialog.setPositiveButton(R.string.button_close, null)
                dialog.show()
            }
        }

        override fun onNetworkError() {
            stateView?.showNoNetwork()
        }

        override fun onDisconnected() {
            // The snackbar stays until dismissed and is bound to the fragment lifecycle; its retry
            // action reruns the whole connect and load sequence.
            showIndefiniteSnackbar(requireView().findViewById<ConstraintLayout>(ViewIds.iabRoot),
                getString(R.string.billing_error_disconnected), lifecycle) {
                    it.setAction(R.string.action_retry) { connectAndGetSkus() }
                }
        }

        override fun onUserCanceled() {
            Timber.tag("IAB").d("Billing: user canceled")
        }
    }

    inner class BillingResultObserver : Observer<Resource<*>?> {

        /**
         * Non-error resources and null values are ignored; errors are split by exception type.
         */
        override fun onChanged(result: Resource<*>?) {
            result?.let {
                if (it.isError()) {
                    val e = it.exception
                    when (e) {
                        is PurchaseVerificationException -> {
                            AlertDialog.Builder(
                                requireContext(),
                                R.style.ThemeOverlay_MaterialComponents_Dialog_Alert
                            ).apply {
                                setTitle(R.string.alert_error_title)
                                setMessage(R.string.iab_verification_failed)
                                setPositiveButton(R.string.action_retry) { _, _ ->
                                    // The retry is launched only while the view exists.
                                    viewLifecycleOwnerLiveData.value?.lifecycleScope?.launch {
                                        viewModel.retryVerification(e.purchase)
                                    }
                                }
                            }.show()
                        }
                        is BillingException -> billingListener?.onResponseCode(e.responseCode)
                        else -> {
                            Timber.e(e, "IAB - billingResult")
                            AlertDialog.Builder(
                                requireContext(),
                                R.style.ThemeOverlay_MaterialComponents_Dialog_Alert
                            ).apply {
                                setTitle(R.string.alert_error_title)
                                setMessage(R.string.error_generic_text)
                                setNegativeButton(R.string.button_close, null)
                            }.show()
                        }
                    }
                }
            }
        }
    }

    /**
     * Tracks which of the product list and the no-network view is shown, so connectAndGetSkus can
     * decide whether to reveal the empty text.
     */
    private inner class NetworkErrorView {
        private var noNetworkView: View? = null

        var isNoNetworkShown: Boolean = false
            private set

        fun showPremiumList() {
            requireView().findViewById<RecyclerView>(ViewIds.rvPremium).isVisible = true
            noNetworkView?.isVisible = false
            isNoNetworkShown = false
        }

        fun showNoNetwork() {
            // A ViewStub inflates only once, so the inflated view is cached and reused; its retry
            // button hides it and reloads products.
            if (noNetworkView == null) {
                noNetworkView = requireView().findViewById<ViewStub>(ViewIds.stubNoNetwork).inflate()
                (noNetworkView as ViewGroup).findViewById<Button>(R.id.btnRetry).setOnClickListener {
                    noNetworkView?.isVisible = false
                    connectAndGetSkus()
                }
            }
            // The list is made invisible rather than gone, keeping its layout space while the
            // no-network view covers it.
            requireView().findViewById<RecyclerView>(ViewIds.rvPremium).isInvisible = true
            requireView().findViewById<TextView>(ViewIds.tvNoSubs).isGone = true
            noNetworkView?.isVisible = true
            isNoNetworkShown = true
        }
    }

}
