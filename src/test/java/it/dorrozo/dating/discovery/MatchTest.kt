/*
 * Drives the match deck. openDeck creates the signed-in user and two candidates, the nearer one in
 * Milano, and lets the test change backend state before the app starts. It then switches from the
 * radar to the match tab and waits for the first card. Tests tap like or dislike, then check the
 * backend's liked and passed collections and the card's texts, where a candidate shows as the name
 * followed by a comma and a space.
 */
package it.dorrozo.dating.discovery

import android.view.View
import android.widget.TextView
import backend.Backend
import backend.DAILY_LIKE_LIMIT
import backend.city
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.selneria.app.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class MatchTest : DiscoveryTestBase() {

    private lateinit var me: Backend.Account
    private lateinit var anna: Backend.Account
    private lateinit var bea: Backend.Account

    /**
     * Recomputed on every read from the visible texts of the draggable card.
     */
    private val card get() = texts(view(R.id.dragView))
    private val like get() = view<View>(R.id.ibLike)

    /** Anna (nearest) and Bea around a signed-in user who opens the match deck. */
    private fun openDeck(configure: () -> Unit = {}) {
        me = signedInUser()
        anna = user("anna", age = 25)
        bea = user("bea", place = city("Bergamo"))
        configure()
        locatedAt(city("Milano"))
        launch()
        waitForDestination(R.id.radarFragment)
        view<BottomNavigationView>(R.id.bottomNavMain).selectedItemId = R.id.matchFragment
        waitForDestination(R.id.matchFragment)
        // Waits both for the card to show the first candidate and for like to be clickable again
        // before any test taps it.
        waitUntil { "anna, " in card && like.isClickable }
    }

    @Test
    fun likeAndPassGoThroughTheDeck() {
        openDeck()
        like.performClick()
        waitUntil { "bea, " in card && like.isClickable }
        assertTrue(anna.id in me.liked)

        view<View>(R.id.ibDislike).performClick()
        waitUntil { "You have seen everyone for now" in texts() }
        assertTrue(bea.id in me.passed)
        assertFalse(view<View>(R.id.dragView).isShown)
    }

    @Test
    fun mutualLikeOpensTheNewMatchScreenThenTheDeckGoesOn() {
        // Records a like from the first candidate to the signed-in user before launch, so liking
        // back makes the match mutual.
        openDeck { anna.liked[me.id] = System.currentTimeMillis() }
        like.performClick()
        waitForDestination(R.id.newMatchFragment)
        assertEquals("anna", view<TextView>(R.id.tvMatchusername).text)
        assertTrue(anna.id in me.liked)

        activity.onBackPressed()
        waitForDestination(R.id.matchFragment)
        waitUntil { "bea, " in card && like.isClickable }
    }

    @Test
    fun likeOverTheDailyLimitShowsTheUpsellAndKeepsTheCard() {
        // Fills the signed-in user's likes up to DAILY_LIKE_LIMIT with made-up ids starting at
        // 1000, so the next like goes over the limit.
        openDeck { repeat(DAILY_LIKE_LIMIT) { me.liked[1000L + it] = System.currentTimeMillis() } }
        like.performClick()
        waitUntil { dialog?.isShowing == true }
        assertEquals("Unlimited matches", dialog!!.findViewById<TextView>(R.id.tvFeatureTitle)!!.text)
        waitUntil { like.isClickable }
        assertTrue("anna, " in card)
        // The refused like stays on the same card and records nothing on the backend.
        assertFalse(anna.id in me.liked)
    }

    @Test
    fun deckPositionSurvivesRecreation() {
        openDeck()
        like.performClick()
        waitUntil { "bea, " in card && like.isClickable }
        // After recreation the deck must stay on the second card rather than start again at the
        // first.
        controller!!.recreate()
        waitForDestination(R.id.matchFragment)
        waitUntil { "bea, " in card && like.isClickable }
    }
}
