/*
 * Tests the user's own album: the public and private tabs, adding photos from the camera or the
 * gallery, refreshing, and the full-size photo menu. @Before gives the account two public photos,
 * the first also set as the profile picture, and openAlbum waits until the public grid shows both.
 * Grids are reached through the pager adapter. Activities the album starts are built by
 * Robolectric from the intents it launched, and their results are fed back with receiveResult.
 */
package it.dorrozo.dating.album

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager
import backend.addPhoto
import com.google.android.material.tabs.TabLayout
import com.selneria.app.R
import it.dorrozo.dating.media.CameraActivity
import it.dorrozo.dating.signup.MediaStoreProvider
import it.dorrozo.dating.view.FullSizePhotoActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

/** My album, from the user menu: two public photos, the first my profile picture; no private ones. */
class AlbumTest : MyAccountTestBase() {

    @Before
    fun photos() {
        // The first added photo is also assigned as the profile picture, which the marker check in
        // the camera test relies on.
        me.photo = backend.addPhoto(me)
        backend.addPhoto(me)
    }

    fun openAlbum() {
        startSignedIn()
        openFromUserMenu(R.id.userAlbumFragment)
        waitUntil { grid(0).childCount == 2 }
    }

    /** The grid of the album page at [position]. */
    fun grid(position: Int): RecyclerView {
        val pager = view<ViewPager>(R.id.albumViewPager)
        // instantiateItem returns the page fragment at that position. requireView throws if the
        // page has no view yet, so callers first wait for the album to open.
        return (pager.adapter!!.instantiateItem(pager, position) as Fragment).requireView().findViewById(R.id.albumRecyclerView)
    }

    /**
     * Only an AlertDialog that is still showing counts, so an earlier dismissed dialog reads as
     * null.
     */
    fun dialog() = (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }

    fun addFrom(menuItem: Int): Intent {
        view<View>(R.id.albumFab).performClick()
        view<View>(menuItem).performClick()
        // The FAB opens its menu, and the item starts an activity for result. The intent is taken
        // from the shadow so the test can answer it later.
        return shadowOf(activity).nextStartedActivityForResult.intent
    }

    @Test
    fun cameraPictureGoesIntoThePrivateAlbumShown() {
        MediaStoreProvider.installWithCamera(context as Application)
        openAlbum()
        // Only the first photo, the profile picture, is expected to carry a marker drawable.
        val marked = (0..1).map { grid(0).findViewHolderForAdapterPosition(it)!!.itemView.findViewById<ImageView>(R.id.ivPhotoMarker).drawable != null }
        assertEquals(listOf(true, false), marked)

        view<TabLayout>(R.id.albumTabLayout).getTabAt(1)!!.select()
        // The FAB switching to the private-photo icon shows that the private tab is active, so the
        // next add goes to the private album.
        waitUntil { shadowOf(view<ImageView>(R.id.albumFab).drawable).createdFromResId == R.drawable.ic_add_private_photo_24dp }
        waitUntil { (grid(1).parent as View).findViewById<View>(R.id.tvEmptyAlbum).isShown }

        val request = addFrom(R.id.fabMenuTakePicture)
        val camera = Robolectric.buildActivity(CameraActivity::class.java, request).setup().get()
        waitUntil { camera.findViewById<View>(R.id.cameraView).background != null }
        camera.findViewById<View>(R.id.ivShutter).performClick()
        waitUntil { camera.isFinishing }
        // Robolectric does not route results between activities built separately, so the camera's
        // result code and intent are passed back by hand.
        shadowOf(activity).receiveResult(request, shadowOf(camera).resultCode, shadowOf(camera).resultIntent)
        waitUntil { view<View>(R.id.headerProgressBar).isShown }
        waitUntil { snackbarText() == context.getString(R.string.album_uploading_photo_complete) }
        // Exactly one upload reached the backend, and its photo is now the only private photo.
        assertEquals(listOf(backend.uploads.single().photo), me.privatePhotos)
        waitUntil { grid(1).childCount == 1 }
        assertFalse(view<View>(R.id.progressHeader).isShown)
        assertFalse((grid(1).parent as View).findViewById<View>(R.id.tvEmptyAlbum).isShown)
    }

    @Test
    fun uploadErrorOffersRetryAndPullingDownRefreshes() {
        openAlbum()
        val small = File(context.filesDir, "small.jpg")
        // A 600 by 400 JPEG in app storage is expected to fail the size check and show the
        // too-small message.
        ImageIO.write(BufferedImage(600, 400, BufferedImage.TYPE_INT_RGB), "jpg", small)
        val request = addFrom(R.id.fabMenuOpenGallery)
        assertEquals(Intent.ACTION_GET_CONTENT, request.action)
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent().setData(Uri.fromFile(small)))
        val tooSmall = context.getString(R.string.photo_upload_error_picture_too_small, 480)
        waitUntil { dialog()?.findViewById<TextView>(android.R.id.message)?.text == tooSmall }
        val first = dialog()!!
        assertEquals(context.getString(R.string.action_retry), first.getButton(AlertDialog.BUTTON_POSITIVE).text)
        // Retry is expected to check the same file again, so a second, different dialog appears
        // and nothing is uploaded.
        first.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { dialog().let { it != null && it !== first } }
        assertTrue(backend.uploads.isEmpty())

        // A photo added on the backend after the album loaded only shows up after a refresh, so
        // the expected count becomes 3.
        backend.addPhoto(me)
        val swipe = view<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        waitUntil { grid(0).childCount == 3 }
    }

    @Test
    fun ownFullSizePhotoMovesBothWaysBecomesTheProfilePictureOrIsDeleted() {
        openAlbum()
        // Clicking a grid cell starts FullSizePhotoActivity. Building it from that started intent
        // gives it the same extras the album sent.
        fun open(position: Int): FullSizePhotoActivity {
            grid(0).findViewHolderForAdapterPosition(position)!!.itemView.performClick()
            return Robolectric.buildActivity(FullSizePhotoActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        }
        val photo = open(1)
        // The photo is kept in a variable before it moves, so it can be found in whichever list it
        // ends up in.
        val picture = me.publicPhotos[1]
        fun item(id: Int) = photo.findViewById<Toolbar>(R.id.viewPhotoTopToolbar).menu.findItem(id)
        shadowOf(photo).clickMenuItem(R.id.menu_change_photo_visibility)
        waitUntil { picture in me.privatePhotos && item(R.id.menu_change_photo_visibility).title == context.getString(R.string.photo_make_public) }
        // A private photo has no set-as-profile item.
        assertNull(item(R.id.menu_set_as_profile_picture))
        shadowOf(photo).clickMenuItem(R.id.menu_change_photo_visibility)
        waitUntil { picture in me.publicPhotos && item(R.id.menu_set_as_profile_picture) != null }
        shadowOf(photo).clickMenuItem(R.id.menu_set_as_profile_picture)
        // Once the photo is the profile picture, its menu no longer offers delete.
        waitUntil { me.photo == picture && item(R.id.menu_delete_photo) == null }

        // Position 0 still holds the previous profile picture, which can be deleted now.
        val old = open(0)
        shadowOf(old).clickMenuItem(R.id.menu_delete_photo)
        dialog()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The snackbar is shown in the photo activity, not the main one, so it is looked up there.
        waitUntil { old.findViewById<TextView>(R.id.snackbar_text)?.text == context.getString(R.string.photo_removed) }
        assertEquals(listOf(picture), me.publicPhotos)
        waitUntil { old.isFinishing }
    }
}
