package it.dorrozo.dating.profiles

import android.widget.Button
import android.widget.TextView
import android.widget.ViewSwitcher
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import backend.addPhoto
import com.selneria.app.R
import it.dorrozo.dating.util.Feature
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ProfileTest : ProfilesTestBase() {

    @Test
    fun showsTheUserTheirInfoAndPublicPhotos() {
        startSignedIn()
        openProfile()
        assertEquals("anna, 27", view<TextView>(R.id.tvProfileUsername).text.toString())
        assertEquals(2, view<RecyclerView>(R.id.profilePubPhotosRecView).adapter!!.itemCount)
        view<TabLayout>(R.id.profileContentTabLayout).run { selectTab(getTabAt(1)) }
        assertEquals(1, view<ViewSwitcher>(R.id.contentContainer).displayedChild)
        waitForText("I like hiking")
    }

    @Test
    fun likeIsSentAndTheReachedLimitShowsTheUpsell() {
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
