/*
 * Drives the notifications screen against the fake backend. Accounts and notices are created on
 * the server side, then the app is signed in and opened on the notifications tab, and rows are
 * read and tapped through the RecyclerView. Helpers find rows by their text among the children the
 * list has laid out, and like() posts to the backend as another user would from their own device.
 * Assertions check both the rows on screen and the backend's notices and private access records.
 * They wait with waitUntil because loading and sending are asynchronous.
 */
package it.dorrozo.dating.notif

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import backend.Backend
import backend.addNotification
import backend.requestPrivatePics
import com.selneria.app.R
import it.dorrozo.dating.AppTestBase
import it.dorrozo.dating.model.Notification
import it.dorrozo.dating.model.Photo
import it.dorrozo.dating.util.Feature
import it.dorrozo.dating.util.FeatureManager
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.koin.core.context.KoinContextHandler
import org.robolectric.shadows.ShadowDialog

class NotificationsTest : AppTestBase() {

    /**
     * Every account gets a photo with a fresh id. A premium account gets subEnd one day (86,400
     * seconds) after the current time in epoch seconds.
     */
    private fun account(name: String, premium: Boolean = false) = backend.createAccount(name, "$name@mail.it", "secret") {
        photo = Photo(nextPhoto++, backend.baseUrl + "photos/$name/thumb", backend.baseUrl + "photos/$name")
        if (premium) subEnd = System.currentTimeMillis() / 1000 + 86_400
    }
    /**
     * Photo ids start at 1 and grow across the accounts created in one test.
     */
    private var nextPhoto = 1L

    /** Opens the app and the notifications from the bottom bar. */
    private fun openNotifications(account: Backend.Account) {
        signIn(account)
        launch()
        waitForDestination(R.id.radarFragment)
        // The bottom bar item shares its id with the notifications destination, so clicking it
        // navigates there.
        activity.findViewById<View>(R.id.notificationsFragment).performClick()
        waitForDestination(R.id.notificationsFragment)
    }

    /**
     * A getter, so the list is looked up again on each use and is never kept from an earlier
     * screen.
     */
    private val list get() = activity.findViewById<RecyclerView>(R.id.notifRecyclerView)

    /**
     * Only children the RecyclerView has laid out are read, so rows scrolled off screen are not
     * counted.
     */
    private fun rowTexts(): List<String> = (0 until list.childCount).map {
        list.getChildAt(it).findViewById<TextView>(R.id.tvNotificationText).text.toString()
    }

    /**
     * first throws when no laid-out row has this text, which fails the test.
     */
    private fun row(text: String): View = (0 until list.childCount).map(list::getChildAt)
        .first { it.findViewById<TextView>(R.id.tvNotificationText).text == text }

    /** [from] likes [to] from their own device. */
    private fun like(from: Backend.Account, to: Backend.Account) = OkHttpClient().newCall(
        Request.Builder().url(backend.baseUrl + "users/${to.id}/interest?value=1").post(RequestBody.create(null, ByteArray(0)))
            .header("Authorization", "Bearer " + backend.tokenFor(from)).build()
    ).execute().close()

    @Test
    fun listShowsVisitsLikesAndMatchesAndMarksThemRead() {
        val me = account("anna", premium = true)
        val marco = account("marco")
        val luca = account("luca")
        // Marco visits and likes anna. Anna and luca like each other both ways, which the list
        // should show as a match.
        backend.addNotification(me, marco, "visits")
        like(marco, me)
        like(me, luca)
        like(luca, me)

        openNotifications(me)
        waitUntil { rowTexts().size == 3 }
        // Compared as a set, so the order of the rows is not checked.
        assertEquals(setOf("marco visited your profile", "marco likes you", "You and luca like each other"), rowTexts().toSet())
        // Opening the list marks every notice for anna on the server as no longer new.
        waitUntil { backend.notices.none { it.to === me && it.isNew } }
    }

    @Test
    fun hiddenRowOpensTheUpsellOfItsType() {
        // Anna is not premium, so the visit row hides who visited and a tap offers the upsell for
        // visits.
        val me = account("anna")
        val marco = account("marco")
        backend.addNotification(me, marco, "visits")

        openNotifications(me)
        waitUntil { rowTexts() == listOf("Someone visited your profile") }
        row("Someone visited your profile").performClick()
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        // The expected title comes from the FeatureManager held by Koin, so the test does not
        // depend on its wording.
        val title = KoinContextHandler.get().get<FeatureManager>().getFeature(Feature.NOTIFICATION_VISIT).title
        assertEquals(title, ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tvFeatureTitle).text.toString())
    }

    @Test
    fun rowOfAUserWhoCanNotBeViewedIsClearedOnlyByATap() {
        val me = account("anna", premium = true)
        val marco = account("marco").apply { status = 0 }
        backend.addNotification(me, marco, "visits")

        openNotifications(me)
        waitUntil { rowTexts().size == 1 }
        // Waits a full second to show that the row is not removed by itself, neither on screen nor
        // on the server.
        val shownFor = System.currentTimeMillis() + 1_000
        waitUntil { System.currentTimeMillis() > shownFor }
        assertEquals(1, rowTexts().size)
        assertEquals(1, backend.notices.size)
        // Only the tap removes it, both from the list and from the backend.
        list.getChildAt(0).performClick()
        waitUntil { rowTexts().isEmpty() && backend.notices.isEmpty() }
    }

    @Test
    fun clearIconDeletesOneRowAndClearAllTheRest() {
        val me = account("anna", premium = true)
        val marco = account("marco")
        // The visit notice is kept so the test can check afterwards that exactly this one left the
        // server.
        val visit = backend.addNotification(me, marco, "visits")
        backend.addNotification(me, marco, "encounters")
        backend.addNotification(me, marco, "matches")

        openNotifications(me)
        waitUntil { rowTexts().size == 3 }
        row("marco visited your profile").findViewById<View>(R.id.ivClearNotification).performClick()
        waitUntil { rowTexts().size == 2 && backend.notices.size == 2 }
        assertFalse(visit in backend.notices)

        val clearAll = activity.findViewById<TextView>(R.id.btnNotifClearAll)
        clearAll.performClick()
        waitUntil { rowTexts().isEmpty() && backend.notices.isEmpty() }
        // With no rows left, clear all is disabled and the empty view appears.
        assertFalse(clearAll.isEnabled)
        waitUntil { activity.findViewById<View>(R.id.tvEmptyNotifications).isShown }
    }

    @Test
    fun answeringRequestsReachesTheServerAndTheRequester() {
        // Anna is asked by two users; she accepts marco and refuses luca.
        val me = account("anna")
        val marco = account("marco")
        val luca = account("luca")
        backend.requestPrivatePics(me, marco)
        backend.requestPrivatePics(me, luca)

        openNotifications(me)
        waitUntil { rowTexts().size == 2 }
        row("marco asks to see your private photos").findViewById<View>(R.id.btnRequestYes).performClick()
        row("luca asks to see your private photos").findViewById<View>(R.id.btnRequestNo).performClick()
        // privateAccess is keyed by requester, then owner. The test expects 2 after yes and 3
        // after no.
        waitUntil { backend.privateAccess[marco.id to me.id] == 2 && backend.privateAccess[luca.id to me.id] == 3 }
        val answer = row("marco asks to see your private photos").findViewById<TextView>(R.id.tvRequestAnswer)
        assertEquals("Accepted", answer.text.toString())
        // The refused row no longer shows its answer buttons.
        assertFalse(row("luca asks to see your private photos").findViewById<View>(R.id.btnRequestYes).isShown)
        // Each requester receives exactly one notice, carrying the outgoing answer.
        assertEquals(listOf(Notification.STATUS_OUTGOING_ACCEPTED), backend.notices.filter { it.to === marco }.map { it.status })
        assertEquals(listOf(Notification.STATUS_OUTGOING_DENIED), backend.notices.filter { it.to === luca }.map { it.status })
    }

    @Test
    fun pullToRefreshShowsNewNotifications() {
        val me = account("anna", premium = true)
        val marco = account("marco")
        openNotifications(me)
        // Starts from an empty list, so the new match can only come from the refresh.
        waitUntil { activity.findViewById<View>(R.id.tvEmptyNotifications).isShown }

        backend.addNotification(me, marco, "matches")
        pullToRefresh()
        waitUntil { rowTexts() == listOf("You and marco like each other") }
        // Clear all is enabled again once a row exists.
        assertTrue(activity.findViewById<TextView>(R.id.btnNotifClearAll).isEnabled)
    }
}
