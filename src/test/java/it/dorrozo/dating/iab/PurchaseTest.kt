/*
 * Covers the premium and credit purchase screens against the fake backend and the PlayStore
 * billing fake. openPurchase signs in, waits for the session's user, then opens a FeatureDialog
 * and taps its positive button to reach the purchase screen. It waits there until all three
 * products are bound. Each test then arms the store (paid, unpaid or a chosen response code), taps
 * a product row, and checks the landing dialog, the backend account, the session and the store's
 * issued purchases.
 */
package it.dorrozo.dating.iab

import android.app.Dialog
import android.content.DialogInterface
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.selneria.app.R
import it.dorrozo.dating.AppTestBase
import it.dorrozo.dating.session.SessionManager
import it.dorrozo.dating.util.Feature
import it.dorrozo.dating.view.FeatureDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.koin.core.context.KoinContextHandler
import org.robolectric.shadows.ShadowDialog
import playstore.PlayStore

class PurchaseTest : AppTestBase() {

    private val account by lazy { backend.createAccount("anna", "anna@example.com", "secret") }
    private val session get() = KoinContextHandler.get().get<SessionManager>()
    private val products get() = activity.findViewById<RecyclerView>(R.id.rvPremium)

    /** Signs in, starts the app and takes the upsell of [feature] to its purchase screen. */
    private fun openPurchase(feature: Feature, screen: Int) {
        signIn(account)
        launch()
        // The feature dialog is only opened after the session has a user.
        waitUntil { session.currentUser() != null }
        // Tapping the dialog's positive button is the path from an upsell to its purchase screen,
        // given as [screen].
        FeatureDialog(activity, feature).show().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitForDestination(screen)
        // Both the adapter count and the attached children must be 3, so row(0) to row(2) return
        // bound views.
        waitUntil { products.adapter?.itemCount == 3 && products.childCount == 3 }
    }

    /**
     * Indexes attached children, not adapter positions; this matches the adapter order while all
     * three rows are attached.
     */
    private fun row(index: Int) = products.getChildAt(index)
    private fun text(view: android.view.View, id: Int) = view.findViewById<TextView>(id).text.toString()
    /**
     * Returns the latest dialog only while it is showing.
     */
    private fun latestDialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    @Test
    fun paidSubscriptionIsVerifiedAndMakesTheAccountPremium() {
        openPurchase(Feature.CHAT, R.id.premiumPurchaseFragment)
        assertEquals(listOf("Premium 12 months", "Premium 6 months", "Premium 1 month"), (0..2).map { text(row(it), R.id.tvProductTitle) })
        // The first row is the twelve-month plan: its price is shown per month, with a tag.
        assertEquals("€4.99/month", text(row(0), R.id.tvProductPrice))
        assertEquals("Best value", text(row(0), R.id.tvProductTag))

        // Without this call the purchase is left unpaid, which the unpaid test relies on.
        PlayStore.payNextPurchase()
        row(0).performClick()
        waitUntil { latestDialog()?.findViewById<TextView>(R.id.tvLandingPremium) != null }

        // subEnd is in seconds; more than 364 days from now shows the twelve-month plan was
        // granted.
        assertTrue(account.subEnd > System.currentTimeMillis() / 1000 + 364 * 86_400L)
        assertTrue(session.isPremium())
        // Exactly one purchase was issued, and it was acknowledged.
        assertTrue(PlayStore.issued.values.single().acknowledged)
        (latestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { destination != R.id.premiumPurchaseFragment }
    }

    @Test
    fun theFeatureCarouselFlipsEveryFiveSecondsButNotWhileDragged() {
        openPurchase(Feature.CHAT, R.id.premiumPurchaseFragment)
        val pager = activity.findViewById<ViewPager>(R.id.viewPagerFeatureCarousel)
        // A fake drag in progress must hold the carousel still.
        pager.beginFakeDrag()
        val page = pager.currentItem
        // Six seconds is longer than one five-second flip, so a carousel that was not held would
        // have moved.
        val end = System.currentTimeMillis() + 6_000
        waitUntil { System.currentTimeMillis() > end }
        assertEquals(page, pager.currentItem)

        pager.endFakeDrag()
        // After the drag ends the carousel moves to the next of four pages, wrapping from page 3
        // back to 0.
        waitUntil { pager.currentItem == (page + 1) % 4 }
    }

    @Test
    fun paidCreditsAreAddedAndShownAsText() {
        openPurchase(Feature.CREDITS, R.id.creditPurchaseFragment)
        // The credit screen's included feature view shows the first entry of the chat-credits
        // string array.
        assertEquals(context.resources.getStringArray(R.array.cta_chat_credits)[0], text(activity.findViewById(R.id.includedFeatureView), R.id.tvCarouselText))
        assertEquals("€7.99", text(row(1), R.id.tvProductPrice))

        PlayStore.payNextPurchase()
        row(1).performClick()
        waitUntil { latestDialog()?.findViewById<TextView>(R.id.tvLandingCredits) != null }

        assertEquals("50 credits added to your account", text(latestDialog()!!.window!!.decorView, R.id.tvLandingCredits))
        // The 50 credits must be on both the backend account and the session's user, without
        // making the account premium.
        assertEquals(50, account.credits)
        assertEquals(50, session.currentUser()!!.credits)
        assertFalse(session.isPremium())
    }

    @Test
    fun anUnpaidPurchaseGrantsNothing() {
        openPurchase(Feature.CHAT, R.id.premiumPurchaseFragment)
        row(0).performClick()
        waitUntil { true }

        // Without payNextPurchase nothing is issued, no dialog shows, and credits and subEnd stay
        // 0.
        assertTrue(PlayStore.issued.isEmpty())
        assertEquals(null, latestDialog())
        assertFalse(session.isPremium())
        assertEquals(0, account.credits)
        assertEquals(0L, account.subEnd)
    }

    @Test
    fun aBillingErrorShowsItsDialog() {
        openPurchase(Feature.CREDITS, R.id.creditPurchaseFragment)
        // Arms the store to answer the next purchase with this response code instead of a payment.
        PlayStore.answerNextPurchase(BillingResponseCode.ITEM_UNAVAILABLE)
        row(0).performClick()
        waitUntil { latestDialog() != null }

        assertEquals(context.getString(R.string.billing_error_item_unavailable), latestDialog()!!.findViewById<TextView>(android.R.id.message).text.toString())
        assertEquals(0, account.credits)
    }

    @Test
    fun aFailedVerificationIsRetried() {
        openPurchase(Feature.CHAT, R.id.premiumPurchaseFragment)
        // Makes the backend fail verification while the store still reports the purchase as paid.
        backend.purchasesDown = true
        PlayStore.payNextPurchase()
        row(2).performClick()
        waitUntil { latestDialog() != null }
        assertEquals(context.getString(R.string.iab_verification_failed), latestDialog()!!.findViewById<TextView>(android.R.id.message).text.toString())
        assertFalse(session.isPremium())

        // The backend is restored first, so the retry started by the dialog's positive button ends
        // on the premium landing dialog.
        backend.purchasesDown = false
        (latestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { latestDialog()?.findViewById<TextView>(R.id.tvLandingPremium) != null }
        assertTrue(session.isPremium())
    }
}
