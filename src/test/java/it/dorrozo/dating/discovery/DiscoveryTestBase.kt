/*
 * Gives discovery tests accounts on the fake backend and a faked device location. The signed-in
 * user is gender 1, aged 35. Other users default to gender 2, age 30, in Milano, each with a photo
 * served from the backend. `locatedAt` grants the location permission and plants a GPS fix through
 * Robolectric shadows; tests call it before launching the app.
 */
package it.dorrozo.dating.discovery

import android.Manifest
import android.app.Application
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import backend.Backend
import backend.city
import it.dorrozo.dating.AppTestBase
import it.dorrozo.dating.model.City
import it.dorrozo.dating.model.Photo
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** A signed-in man in Milano looking for women, other users around, and a location fix. */
abstract class DiscoveryTestBase : AppTestBase() {

    fun signedInUser(): Backend.Account =
        backend.createAccount("marco", "marco@example.com", "secret1") { gender = 1; age = 35 }.also(::signIn)

    /**
     * Each user gets a fresh photo id from nextId(), plus thumbnail and full-size URLs built from
     * the name under the backend's base URL.
     */
    fun user(name: String, gender: Int = 2, age: Int = 30, place: City = city("Milano")): Backend.Account =
        backend.createAccount(name, "$name@example.com", "secret1") {
            this.gender = gender
            this.age = age
            city = place
            photo = Photo(backend.nextId(), "${backend.baseUrl}photos/$name-thumb.jpg", "${backend.baseUrl}photos/$name.jpg")
        }

    /** The device allows location and is at [place]. */
    fun locatedAt(place: City) {
        shadowOf(context as Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // The fix is stamped with the current time and placed at the city's coordinates.
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply {
            latitude = place.lat
            longitude = place.lon
            time = System.currentTimeMillis()
        })
    }

    /** The texts shown under [root], in layout order. */
    fun texts(root: View = activity.window.decorView): List<String> = when {
        // isShown also requires every ancestor to be visible, so text inside a hidden container is
        // skipped. Empty strings are dropped, but blank ones are kept.
        !root.isShown -> emptyList()
        root is TextView -> listOf(root.text.toString()).filter { it.isNotEmpty() }
        root is ViewGroup -> (0 until root.childCount).flatMap { texts(root.getChildAt(it)) }
        else -> emptyList()
    }


    /**
     * Uses a safe cast, so a dialog of another type gives null. Unlike the chat base, this does
     * not check isShowing.
     */
    val dialog: AlertDialog? get() = ShadowDialog.getLatestDialog() as? AlertDialog
}
