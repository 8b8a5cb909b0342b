/*
 * Screen for buying subscriptions: an auto-advancing ViewPager carousel of four premium features
 * with a tab row as its page indicator, a child IabFragment for subscription products, and an
 * observer on the view model's purchase results. The carousel runs on one Timer whose task posts
 * page flips to the ViewPager's handler. It starts in onResume, stops in onPause and while the
 * user drags, and restarts when scrolling goes idle. A successful result with responseCode 1 shows
 * a closing dialog and logs the purchase to the app's Analytics and to Firebase Analytics.
 */
package it.dorrozo.dating.view.iab

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import androidx.viewpager.widget.ViewPager
import com.android.billingclient.api.BillingClient
import com.google.android.material.tabs.TabLayout
import com.google.firebase.analytics.FirebaseAnalytics
import it.dorrozo.dating.analytics.Analytics
import it.dorrozo.dating.analytics.AnalyticsEventNames
import it.dorrozo.dating.analytics.AnalyticsEvents
import it.dorrozo.dating.util.Feature
import it.dorrozo.dating.util.FeatureManager
import it.dorrozo.dating.util.ToolbarUtils
import it.dorrozo.dating.view.custom.ProgressOverlayView
import it.dorrozo.dating.viewmodel.IabViewModel
import it.dorrozo.dating.viewmodel.PurchaseResult
import com.selneria.app.R
import org.koin.android.ext.android.get
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.parameter.parametersOf
import timber.log.Timber
import java.util.Timer
import java.util.TimerTask

class PremiumPurchaseFragment : Fragment(R.layout.fragment_premium_purchase) {
    private val viewModel: IabViewModel by viewModel<IabViewModel>(
        parameters = { parametersOf("subs") }
    )
    private val featureManager: FeatureManager by inject()
    private var carouselTask: TimerTask? = null
    /**
     * One Timer thread serves the whole fragment until onDestroy; in between only its tasks are
     * cancelled, so each start needs a fresh TimerTask.
     */
    private val carouselTimer: Timer = Timer()
    private val carouselPeriodMs: Long = 5_000
    private val features = listOf(
        Feature.CHAT,
        Feature.UNLIMITED_MATCH,
        Feature.FULL_SIZE_PICTURES,
        Feature.NOTIFICATIONS_GENERIC,
    )

    /**
     * Any running task is cancelled first, so only one flip task is scheduled at a time; the first
     * flip comes one period after the call.
     */
    private fun startCarousel() {
        Timber.i("timer scheduled")

        if (carouselTask != null) {
            stopCarousel()
        }

        // run executes on the Timer's background thread, so the page change is posted to the
        // ViewPager's handler to happen on the main thread. When the view is gone, both lookups
        // yield null and the tick does nothing.
        carouselTask = object : TimerTask() {
            override fun run() {
                Timber.d("carousel flip")

                // Flip slide
                view?.findViewById<ViewPager>(R.id.viewPagerFeatureCarousel)
                    ?.handler
                    ?.post {
                        view?.findViewById<ViewPager>(R.id.viewPagerFeatureCarousel)
                            ?.also { viewPager ->
                                val nextItem = viewPager.currentItem + 1
                                viewPager.setCurrentItem(
                                    when {
                                        // Wraps to the first slide after the last one: with four
                                        // features, item 3 gives nextItem 4, which equals the
                                        // count, so the pager goes to 0.
                                        nextItem >= requireNotNull(viewPager.adapter).count -> 0
                                        else -> nextItem
                                    },
                                    true
                                )
                            }
                    }
            }

        }.apply {
            // Delay and period are both 5000 ms, so a flip happens every five seconds after
            // scheduling.
            carouselTimer.schedule(this, carouselPeriodMs, carouselPeriodMs)
        }
    }

    private fun stopCarousel() {
        Timber.i("timer canceled")

        carouselTask?.cancel()
        // Setting the field to null lets the idle-state handler in the page listener restart the
        // carousel.
        carouselTask = null
    }

    private fun showCloseDialog() {
        AlertDialog.Builder(requireContext(), R.style.ThemeOverlay_MaterialComponents_Dialog_Alert).apply {
            setView(R.layout.dialog_landing_premium)
            setPositiveButton(R.string.button_close) { _, _ ->
                findNavController().popBackStack()
            }
            show()
        }
    }

    override fun onPause() {
        super.onPause()
        stopCarousel()
    }

    override fun onResume() {
        super.onResume()
        startCarousel()
    }

    override fun onDestroy() {
        // Ends the Timer's thread with the fragment.
        carouselTimer.cancel()
        super.onDestroy()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        requireView().findViewById<Toolbar>(R.id.toolbarPremium).let { toolbar ->
            ToolbarUtils.setupToolbar(toolbar)
        }

        // Show carousel feature list
        requireView().findViewById<ViewPager>(R.id.viewPagerFeatureCarousel).also { viewPager ->
            viewPager.adapter = PremiumPagerAdapter(features, featureManager)
            // One indicator tab per feature keeps tab indices aligned with pager positions, so
            // onPageSelected can select the tab at the same index.
            for (i in 0 until features.size) {
                requireView().findViewById<TabLayout>(R.id.pagerIndicatorLayout).also { tabLayout ->
                    tabLayout.addTab(tabLayout.newTab())
                }
            }

            requireView().findViewById<ViewPager>(R.id.viewPagerFeatureCarousel).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

                // Keeps the indicator in sync for both swipes and timer flips, since both change
                // the selected page.
                override fun onPageSelected(page: Int) {
                    this@PremiumPurchaseFragment.view?.findViewById<TabLayout>(R.id.pagerIndicatorLayout)?.also { tabLayout ->
                        tabLayout.getTabAt(page)?.also {
                            it.select()
                        }
                    }
                }

                override fun onPageScrollStateChanged(state: Int) {
                    when (state) {
                        ViewPager.SCROLL_STATE_IDLE -> {
                            // Going idle after a drag finds a null task and restarts the timer;
                            // going idle after an automatic flip finds the task still set and
                            // leaves it running.
                            if (carouselTask == null) {
                                startCarousel()
                            }
                        }
                        ViewPager.SCROLL_STATE_DRAGGING -> {
                            stopCarousel()
                        }
                    }
                }

            })
        }

        viewModel.purchaseResult.observe(viewLifecycleOwner) { resource ->
            resource?.let { r ->
                // Change the visibility of the progress view according to the current resource state
                requireView().findViewById<ProgressOverlayView>(R.id.purchaseProgressOverlay).also { pv ->
                    pv.visibility = when {
                        r.isLoading() -> View.VISIBLE
                        else -> View.GONE
                    }
                }

                if (r.isSuccess()) {
                    val data = r.data as PurchaseResult
                    // Only responseCode 1 triggers the dialog and the analytics calls.
                    if (data.responseCode == 1) {
                        showCloseDialog()
                        trackPurchase(data)
                    }
                }
            }
        }

        childFragmentManager.beginTransaction().apply {
            // The SUBS type here matches the "subs" parameter used to create the view model.
            replace(R.id.iabFragmentContainer, IabFragment.newInstance(BillingClient.SkuType.SUBS), "iabFragment")
            commit()
        }
    }

    private fun trackPurchase(purchaseResult: PurchaseResult) {
        // Retrieve Analytics component
        val analytics = get<Analytics>()

        // Track the purchase
        AnalyticsEvents.logPurchase(analytics, purchaseResult.purchase.skus.first())
        // The price comes from the view model's loaded product whose sku equals the purchase's
        // first sku; if none matches, the price is sent as null.
        val billingProduct = viewModel.products.find { it.skuDetails.sku == purchaseResult.purchase.skus.first() }
        val priceAmountMicros: Long? = billingProduct?.skuDetails?.priceAmountMicros

        // Send to firebase
        val firebaseAnalytics = get<FirebaseAnalytics>()
        // The price is sent in micros, as the billing library reports it, and is not converted to
        // a currency amount.
        firebaseAnalytics.logEvent(
            AnalyticsEventNames.PURCHASE.eventName(),
            bundleOf(
                "product_id" to purchaseResult.purchase.skus.first(),
                "price" to priceAmountMicros
            )
        )
    }
}
