/*
 * Tests the actions on another user's profile: favourite, full-size photo, block and picture
 * report. Each test signs in, opens anna's profile and triggers an action by button, toolbar menu
 * or photo tap. It then waits for the effect on the fake backend's records and for the resulting
 * dialog, snackbar or navigation. Failures are provoked by removing anna from the backend's
 * accounts before the server call.
 */
package it.dorrozo.dating.profiles

import android.content.Intent
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.selneria.app.R
import it.dorrozo.dating.model.User
import it.dorrozo.dating.model.room.AppDatabase
import it.dorrozo.dating.util.Feature
import it.dorrozo.dating.view.FullSizePhotoActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.koin.core.context.KoinContextHandler
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class ProfileActionsTest : ProfilesTestBase() {

    /**
     * Runs the toolbar menu item's action by id, as if it had been chosen from the menu.
     */
    private fun menu(id: Int) = view<Toolbar>(R.id.profileToolbar).menu.performIdentifierAction(id, 0)

    /**
     * The view holder must already be laid out; otherwise !! fails the test.
     */
    private fun tapPublicPhoto(position: Int) =
        view<RecyclerView>(R.id.profilePubPhotosRecView).findViewHolderForAdapterPosition(position)!!.itemView.performClick()

    @Test
    fun premiumFavouriteReachesTheServerAndTheCache() {
        premium(me)
        startSignedIn()
        openProfile()
        click(R.id.btnProfileFavorite)
        waitUntil { anna.id in me.favorites }
        // Takes the favourites DAO from Koin's container, the same database the app writes to. It
        // observes the DAO forever so the cached list can be polled.
        val favorites = KoinContextHandler.get().get<AppDatabase>().getFavoriteUserDao().getFavorites()
        var cached: List<User>? = null
        favorites.observeForever { cached = it }
        waitUntil { cached?.map { it.id } == listOf(anna.id) }
    }

    @Test
    fun photoWithoutPremiumShowsTheUpsell() {
        startSignedIn()
        openProfile()
        // Position 1 is the second public photo.
        tapPublicPhoto(1)
        assertTrue(isUpsellOf(Feature.FULL_SIZE_PICTURES))
        // No activity was started, so the photo did not open.
        assertEquals(null, shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun premiumOpensTheFullSizePhotoAndReportsItThere() {
        premium(me)
        startSignedIn()
        openProfile()
        tapPublicPhoto(1)
        val intent: Intent = shadowOf(activity).nextStartedActivity
        assertEquals(FullSizePhotoActivity::class.java.name, intent.component!!.className)

        // The started intent is replayed into a real FullSizePhotoActivity so the report menu can
        // be tested there.
        val photo = Robolectric.buildActivity(FullSizePhotoActivity::class.java, intent).setup().get()
        shadowOf(photo).clickMenuItem(R.id.menu_report_picture)
        // The report is recorded as the reporter's id paired with the photo's id.
        waitUntil { (me.id to anna.publicPhotos[1].id) in backend.photoReports }
        waitUntil { photo.findViewById<TextView>(R.id.snackbar_text)?.text == context.getString(R.string.photo_picture_report_success) }
    }

    @Test
    fun blockConfirmedClosesTheProfileAndAFailureOffersRetry() {
        startSignedIn()
        openProfile()
        menu(R.id.menu_block_user)
        waitUntil { dialog != null }
        // With anna gone from the server, the block fails and the dialog shows the generic error.
        backend.accounts.remove(anna)
        dialog!!.findViewById<TextView>(R.id.btnPositive).performClick()
        waitUntil { dialog!!.findViewById<TextView>(R.id.tvResult).text == context.getString(R.string.error_generic_text) }
        // After a failure, the negative button turns into retry.
        assertEquals(context.getString(R.string.action_retry), dialog!!.findViewById<TextView>(R.id.btnNegative).text)

        backend.accounts.add(anna)
        dialog!!.findViewById<TextView>(R.id.btnNegative).performClick()
        waitUntil { dialog!!.findViewById<TextView>(R.id.tvResult).text == context.getString(R.string.profile_block_user_success) }
        // The retry succeeds once anna is back, and she is the only user blocked.
        assertEquals(setOf(anna.id), me.blocked)
        dialog!!.findViewById<TextView>(R.id.btnPositive).performClick()
        // Confirming the success closes the profile.
        waitUntil { destination != R.id.profileFragment }
    }

    @Test
    fun reportedPictureReachesTheServerAndTheProfileSaysSo() {
        startSignedIn()
        openProfile()
        menu(R.id.menu_report_picture)
        // The report dialog lists anna's two public photos.
        waitUntil { dialog?.findViewById<RecyclerView>(R.id.pictureRecyclerView)?.childCount == 2 }
        val pictures = dialog!!.findViewById<RecyclerView>(R.id.pictureRecyclerView)
        // Selects the first photo, the one expected in the recorded report.
        pictures.getChildAt(0).performClick()
        dialog!!.findViewById<TextView>(R.id.btnReport).performClick()
        waitForText(context.getString(R.string.profile_report_picture_success))
        waitUntil { backend.photoReports == listOf(me.id to anna.publicPhotos[0].id) }
        // Reporting a picture keeps the profile open, unlike blocking.
        assertEquals(R.id.profileFragment, destination)
    }
}
