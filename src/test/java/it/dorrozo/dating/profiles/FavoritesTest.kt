/*
 * Tests the favourites screen against the fake backend, whose account keeps the favourite ids in
 * me.favorites. Each test signs in, navigates straight to the favourites destination and reads
 * usernames off the list rows. Changes made on the backend show up on screen only after a pull to
 * refresh.
 */
package it.dorrozo.dating.profiles

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import backend.addPhoto
import com.selneria.app.R
import it.dorrozo.dating.util.Feature
import org.junit.Assert.assertEquals
import org.junit.Test

class FavoritesTest : ProfilesTestBase() {

    private fun openFavorites() {
        startSignedIn()
        navController.navigate(R.id.favoritesFragment)
        waitForDestination(R.id.favoritesFragment)
    }

    /**
     * Names of the rows the list has laid out, read again on each access.
     */
    private val names get() = view<RecyclerView>(R.id.favRecyclerView).let { list ->
        (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.tvFavoriteUsername).text.toString() }
    }

    @Test
    fun listsTheFavouritesAndRefreshes() {
        me.favorites += anna.id
        openFavorites()
        waitUntil { names == listOf("anna") }

        // Bob replaces anna on the server side. The screen keeps showing anna until the refresh.
        val bob = backend.createAccount("bob", "bob@example.com", "secret").apply { photo = backend.addPhoto(this) }
        me.favorites.clear()
        me.favorites += bob.id
        pullToRefresh()
        waitUntil { names == listOf("bob") }
    }

    @Test
    fun noFavouritesShowsTheEmptyView() {
        openFavorites()
        waitForText(context.getString(R.string.favorites_empty))
    }

    @Test
    fun aFavouriteIsLikedAndOpened() {
        // With no likes left, the like button leads to the unlimited match upsell.
        likesLeft(0)
        me.favorites += anna.id
        openFavorites()
        waitUntil { names == listOf("anna") }
        val item = view<RecyclerView>(R.id.favRecyclerView).getChildAt(0)
        item.findViewById<TextView>(R.id.btnFavoriteLike).performClick()
        waitUntil { isUpsellOf(Feature.UNLIMITED_MATCH) }
        dialog!!.dismiss()

        // Once premium, the same row's like reaches the server and anna enters me.liked.
        premium(me)
        item.findViewById<TextView>(R.id.btnFavoriteLike).performClick()
        waitUntil { anna.id in me.liked }

        // Tapping the row itself opens anna's profile, which shows her name and age.
        item.performClick()
        waitForDestination(R.id.profileFragment)
        waitForText("anna, 27")
    }
}
