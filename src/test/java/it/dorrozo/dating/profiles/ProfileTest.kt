/*
 * Checks the profile screen that a signed-in viewer opens on another user, using the helpers of
 * ProfilesTestBase. Each test first adds to the backend's accounts or uploads, then calls
 * startSignedIn and openProfile, and then reads or taps views by id. Likes are checked in the
 * viewer's liked map, and the upsell dialog is checked by its feature title through isUpsellOf.
 */
package it.dorrozo.dating.profiles

import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.ViewSwitcher
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import backend.Upload
import backend.addPhoto
import com.selneria.app.R
import it.dorrozo.dating.util.Feature
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import javax.imageio.ImageIO

class ProfileTest : ProfilesTestBase() {

    @Test
    fun showsTheUserTheirInfoAndPublicPhotos() {
        val tall = java.io.ByteArrayOutputStream().also {
            ImageIO.write(java.awt.image.BufferedImage(200, 500, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", it)
        }
        // The 200 x 500 JPEG is registered in backend.uploads for anna.photo, so the first tile
        // shows a picture two and a half times as tall as it is wide.
        backend.uploads += Upload(anna, anna.photo, 0, tall.toByteArray())
        startSignedIn()
        openProfile()
        assertEquals("anna, 27", view<TextView>(R.id.tvProfileUsername).text.toString())
        // The count is 2 because the base setup gives anna two public photos.
        assertEquals(2, view<RecyclerView>(R.id.profilePubPhotosRecView).adapter!!.itemCount)
        // A tall picture fits its square tile whole.
        val tile = view<RecyclerView>(R.id.profilePubPhotosRecView).getChildAt(0)
        val image = tile.findViewById<ImageView>(R.id.ivPhoto)
        waitUntil { image.drawable != null && tile.height > 0 }
        // A whole fit scales the 500 px height down to the square's side, so the image is as tall
        // as the tile is wide. For a 300 px tile, the scale is 0.6 and the width is 120 px.
        assertEquals(tile.width, image.height)
        view<TabLayout>(R.id.profileContentTabLayout).run { selectTab(getTabAt(1)) }
        assertEquals(1, view<ViewSwitcher>(R.id.contentContainer).displayedChild)
        waitForText("I like hiking")
    }

    @Test
    fun likeIsSentAndTheReachedLimitShowsTheUpsell() {
        // One free like is left: the first like uses it and the second runs into the daily limit.
        likesLeft(1)
        val bob = backend.createAccount("bob", "bob@example.com", "secret")
        bob.photo = backend.addPhoto(bob)
        startSignedIn()
        openProfile()
        click(R.id.btnProfileLike)
        waitUntil { view<Button>(R.id.btnProfileLike).isEnabled }
        assertTrue(anna.id in me.liked)
        assertFalse(isUpsellOf(Feature.UNLIMITED_MATCH))

        openProfile(bob)
        click(R.id.btnProfileLike)
        waitUntil { isUpsellOf(Feature.UNLIMITED_MATCH) }
        // The like that was refused leaves no entry for bob.
        assertFalse(bob.id in me.liked)
    }

    @Test
    fun favouriteWithoutPremiumShowsTheUpsell() {
        startSignedIn()
        openProfile()
        click(R.id.btnProfileFavorite)
        assertTrue(isUpsellOf(Feature.FAVORITES))
        assertTrue(me.favorites.isEmpty())
    }
}
