/*
 * Drives the radar list and its filter panel against the fake backend. Each test creates users,
 * places the device, opens the radar, and waits for names in the list. Rows are found by their
 * visible text, a name followed by ", ", and filtering on that suffix gives the list's order.
 * Filter tests open the panel from the toolbar. The location test answers permission requests
 * itself through the activity's shadow, one request at a time.
 */
package it.dorrozo.dating.discovery

import android.content.DialogInterface
import android.content.pm.PackageManager
import android.view.View
import android.widget.ImageView
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import backend.DAILY_LIKE_LIMIT
import backend.city
import com.google.android.material.slider.RangeSlider
import com.google.android.material.tabs.TabLayout
import com.selneria.app.R
import it.dorrozo.dating.view.custom.CitySelectorView
import it.dorrozo.dating.view.custom.FilterToolbar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity

class RadarTest : DiscoveryTestBase() {

    /**
     * Looked up again on every read, so it always follows the current screen.
     */
    private val list get() = view<RecyclerView>(R.id.recyclerView)
    private val toolbar get() = view<FilterToolbar>(R.id.radarFilterToolbar)

    private fun openRadar() {
        launch()
        waitForDestination(R.id.radarFragment)
    }

    /**
     * Needs the row at that adapter position to be laid out; otherwise the `!!` throws.
     */
    private fun likeButtonOf(position: Int): View =
        list.findViewHolderForAdapterPosition(position)!!.itemView.findViewById(R.id.ibRadarLike)

    @Test
    fun showsNearbyUsersOfTheSearchedGenderNearestFirst() {
        signedInUser()
        user("bea", place = city("Bergamo"))
        user("anna", age = 25)
        user("carla", place = city("Roma"))
        user("dario", gender = 1)
        locatedAt(city("Milano"))
        openRadar()
        waitUntil { "bea, " in texts(list) }
        // Nearest first: the Milano user comes before the Bergamo one. The Roma user and the man,
        // who is not of the searched gender, are left out. The toolbar shows the default filters.
        assertEquals(listOf("anna, ", "bea, "), texts(list).filter { it.endsWith(", ") })
        assertEquals("Women, 18-99", toolbar.primaryText.toString())
        assertEquals("Around me", toolbar.secondaryText.toString())
        // A user who blocked me leaves the radar on refresh.
        synchronized(backend) { backend.accounts.first { it.username == "anna" }.blocked += backend.accounts.first { it.username == "marco" }.id }
        // pullToRefresh reloads the list, so the block added just above applies.
        pullToRefresh()
        waitUntil { "anna, " !in texts(list) && "bea, " in texts(list) }
    }

    @Test
    fun likeOnACardIsSent() {
        val me = signedInUser()
        val anna = user("anna")
        locatedAt(city("Milano"))
        openRadar()
        waitUntil { "anna, " in texts(list) }
        likeButtonOf(0).performClick()
        // The button turns disabled once the like has gone through; the backend's liked map is
        // checked after that.
        waitUntil { !likeButtonOf(0).isEnabled }
        assertTrue(anna.id in me.liked)
    }

    @Test
    fun likeOverTheDailyLimitShowsTheUnlimitedMatchUpsell() {
        val me = signedInUser()
        // Fills the day's likes up to DAILY_LIKE_LIMIT with made-up ids from 1000, so the tap
        // below goes over the limit.
        repeat(DAILY_LIKE_LIMIT) { me.liked[1000L + it] = System.currentTimeMillis() }
        val anna = user("anna")
        locatedAt(city("Milano"))
        openRadar()
        waitUntil { "anna, " in texts(list) }
        likeButtonOf(0).performClick()
        waitUntil { dialog?.isShowing == true }
        val upsell = dialog!!
        assertEquals("Unlimited matches", upsell.findViewById<TextView>(R.id.tvFeatureTitle)!!.text)
        assertTrue(upsell.findViewById<TextView>(R.id.tvFeatureText)!!.text.startsWith("You reached today's likes"))
        assertNotNull(upsell.findViewById<ImageView>(R.id.ivFeatureImage)!!.drawable)
        assertEquals("Go premium", upsell.getButton(DialogInterface.BUTTON_POSITIVE).text)
        // The refused like leaves the button enabled and adds nothing to the backend.
        assertTrue(likeButtonOf(0).isEnabled)
        assertFalse(anna.id in me.liked)
    }

    @Test
    fun emptyResultOffersTheFilters() {
        signedInUser()
        locatedAt(city("Milano"))
        openRadar()
        waitUntil { "Nobody found with these filters" in texts() }
        view<View>(R.id.btnRadarEmptyFilters).performClick()
        // The safe call lets the wait keep polling until the search button exists and is shown.
        waitUntil { view<View>(R.id.btnRadarSearch)?.isShown == true }
    }

    @Test
    fun cityFiltersSendGenderAndAgeCodesAndReloadTheRadar() {
        signedInUser()
        user("anna")
        // Example: the filters below are everyone, ages 20 to 70, in Roma. The 19-year-old is
        // under 20 and left out, and the Milano user is in another city. At 70 the maximum label
        // reads ∞, so there is no upper bound and the 75-year-old appears.
        user("giulia", age = 75, place = city("Roma"))
        user("luca", gender = 1, age = 28, place = city("Roma"))
        user("sara", age = 19, place = city("Roma"))
        locatedAt(city("Milano"))
        openRadar()
        waitUntil { "anna, " in texts(list) }

        toolbar.performClick()
        val cities = { view<CitySelectorView>(R.id.radarFilterCity) }
        waitUntil { cities().selectedCity?.name == "Milano" }
        // The labels show the stored filters on opening.
        assertEquals(listOf("18", "\u221e", "50 km"),
            listOf(R.id.tvAgeIntervalMin, R.id.tvAgeIntervalMax, R.id.tvRadarFilterDistance).map { view<TextView>(it).text.toString() })
        // Tab 0 holds the city search; the location search on tab 1 is used further down the file.
        view<TabLayout>(R.id.radarFilterTabLayout).getTabAt(0)!!.select()
        // Selecting the second state entry changes the selected city, which the next line waits to
        // become Roma.
        view<Spinner>(R.id.spinnerStates).setSelection(1)
        waitUntil { cities().selectedCity?.name == "Roma" }
        // The third radio button of the gender group; the result expects both genders, summarized
        // as Everyone.
        view<RadioGroup>(R.id.rgSearchGender).getChildAt(2).performClick()
        view<RangeSlider>(R.id.sliderAgeInterval).setValues(20f, 70f)
        assertEquals("\u221e", view<TextView>(R.id.tvAgeIntervalMax).text)
        view<View>(R.id.btnRadarSearch).performClick()

        waitUntil { "luca, " in texts(list) }
        assertEquals(listOf("giulia, ", "luca, "), texts(list).filter { it.endsWith(", ") })
        // The toolbar summary reads gender, the minimum age, and ∞ for the open top of the range.
        assertEquals("Everyone, 20-\u221e", toolbar.primaryText.toString())
        assertEquals("Roma", toolbar.secondaryText.toString())
        // Once the search runs, the view with id container is no longer shown.
        assertFalse(view<View>(R.id.container).isShown)
    }

    @Test
    fun searchByLocationWithoutLocationShowsItsDialog() {
        signedInUser()
        openRadar()
        // Denies the request made as the radar opens. The returned request is kept so the next
        // request can be told apart from it.
        val first = answerLocationPermission(granted = false)
        waitUntil { "Nobody found with these filters" in texts() }

        toolbar.performClick()
        waitUntil { view<View>(R.id.btnRadarSearch)?.isShown == true }
        view<TabLayout>(R.id.radarFilterTabLayout).getTabAt(1)!!.select()
        view<View>(R.id.btnRadarSearch).performClick()
        // Denies the second request, the one triggered by searching by location.
        answerLocationPermission(granted = false, after = first)
        waitUntil { dialog?.isShowing == true }
        assertTrue("Location unavailable" in texts(dialog!!.window!!.decorView))
        assertTrue(view<View>(R.id.btnRadarSearch).isShown)
    }

    /** Answers the app's permission request that follows [after] as the user would. */
    private fun answerLocationPermission(granted: Boolean, after: ShadowActivity.PermissionsRequest? = null): ShadowActivity.PermissionsRequest {
        val shadow = shadowOf(activity)
        // Compares by identity, so the wait ends only when a new request object appears, even if
        // it asks for the same permissions.
        waitUntil { shadow.lastRequestedPermission.let { it != null && it !== after } }
        val request = shadow.lastRequestedPermission
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        // Gives every requested permission the same result through the activity's own callback,
        // the way the system answers.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { result })
        return request
    }
}
