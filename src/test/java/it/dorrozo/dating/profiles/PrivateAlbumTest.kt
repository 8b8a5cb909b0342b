/*
 * Covers the private album section of another user's profile for premium and non-premium viewers.
 * The backend's anna account holds the private photos, and privateAccess records each request by
 * requester and owner. The tests change these records between steps and reopen the profile so it
 * loads the new state. Checks go through the texts and buttons on screen, and the full-size viewer
 * is checked only through the activity intent it starts.
 */
package it.dorrozo.dating.profiles

import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import backend.addPhoto
import backend.answerPrivateRequest
import com.selneria.app.R
import it.dorrozo.dating.util.Feature
import it.dorrozo.dating.view.FullSizePhotoActivity
import it.dorrozo.dating.view.PhotoAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class PrivateAlbumTest : ProfilesTestBase() {

    private fun text(id: Int) = context.getString(id)

    private val privateList get() = view<RecyclerView>(R.id.profilePrivPhotosRecView)

    @Test
    fun premiumRequestsAccessAndSeesEachAnswer() {
        premium(me)
        // Two private photos, kept so they can be put back after the album is emptied.
        val photos = listOf(backend.addPhoto(anna, private = true), backend.addPhoto(anna, private = true))
        startSignedIn()
        openProfile()
        waitUntil { shownView<Button>(R.id.btnPrivRequestAccess) != null }
        // The adapter already holds both items while the request button is still shown.
        assertEquals(2, privateList.adapter!!.itemCount)

        // The album went away before the request: the server refuses it, the user may retry.
        anna.privatePhotos.clear()
        click(R.id.btnPrivRequestAccess)
        waitForText(text(R.string.profile_private_pics_request_error))
        anna.privatePhotos += photos
        // The snackbar's action retries the request now that the photos are back.
        shownView<TextView>(R.id.snackbar_action)!!.performClick()
        waitForText(text(R.string.profile_private_request_pending))
        // The pending request is stored under the key me then anna, with the value 1.
        assertEquals(1, backend.privateAccess[me.id to anna.id])

        backend.answerPrivateRequest(anna, me, yes = false)
        // The profile is reopened after each answer so that the new state is loaded.
        openProfile()
        waitForText(text(R.string.profile_private_request_denied))

        backend.answerPrivateRequest(anna, me, yes = true)
        openProfile()
        // Once access is granted, both photos are listed and the request button is gone.
        waitUntil { PhotoAdapter.from(privateList)?.itemCount == 2 && shownView<Button>(R.id.btnPrivRequestAccess) == null }
        privateList.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // Tapping a private photo starts the full-size viewer.
        assertEquals(FullSizePhotoActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun premiumAsksForAnAlbumTheUserHasNot() {
        premium(me)
        startSignedIn()
        openProfile()
        waitUntil { shownView<Button>(R.id.btnNoPrivRequestAccess) != null }
        shownView<Button>(R.id.btnNoPrivRequestAccess)!!.performClick()
        waitForText(text(R.string.profile_private_album_request_pending))
        // Anna has no private album, so this request is recorded as 7 rather than the 1 of a photo
        // request.
        assertEquals(7, backend.privateAccess[me.id to anna.id])
        // One message: the offer to ask is gone with its button.
        assertFalse(text(R.string.profile_private_no_album) in shownTexts())
        assertEquals(null, shownView<Button>(R.id.btnNoPrivRequestAccess))
    }

    @Test
    fun withoutPremiumThePrivateAlbumLeadsToTheUpsell() {
        // Without premium, the profile shows the locked call to action, and its button opens the
        // private pictures upsell.
        backend.addPhoto(anna, private = true)
        startSignedIn()
        openProfile()
        assertEquals(text(R.string.profile_locked_no_private_photos_cta), view<TextView>(R.id.tvCta).text.toString())
        click(R.id.btnPremiumPrivRequestAccess)
        assertTrue(isUpsellOf(Feature.PRIVATE_PICURES))
    }
}
