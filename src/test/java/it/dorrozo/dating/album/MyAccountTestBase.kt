/*
 * Base class for tests of the signed-in user's own screens. @Before creates the account in the
 * backend and prepares location access. startSignedIn puts the session in place, launches the app
 * and waits for the radar. openFromUserMenu opens the user-menu dialog and picks a destination
 * from its NavigationView. Subclasses change me before calling startSignedIn, so the app loads the
 * changed data.
 */
package it.dorrozo.dating.album

import android.Manifest
import android.app.Application
import android.location.LocationManager
import android.view.View
import backend.Backend
import com.google.android.material.navigation.NavigationView
import com.selneria.app.R
import it.dorrozo.dating.AppTestBase
import org.junit.Before
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** A signed-in user ("me") who opens the screens of their own account from the user menu. */
abstract class MyAccountTestBase : AppTestBase() {
    lateinit var me: Backend.Account

    @Before
    fun account() {
        me = backend.createAccount("me", "me@example.com", "secret")
        // The host's part: the device allows location, so the radar the app opens on asks nothing.
        shadowOf(context as Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(context.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
    }



    /** Starts the app signed in: it opens on the radar. */
    fun startSignedIn() {
        signIn(me)
        launch()
        waitForDestination(R.id.radarFragment)
    }

    /** Opens the user menu's [item] (a destination) from a screen with the bottom bar. */
    fun openFromUserMenu(item: Int) {
        view<View>(R.id.userMenuFragment).performClick()
        waitForDestination(R.id.userMenuFragment)
        // The user menu is shown as a dialog. The item is selected on its menu directly, with the
        // same effect as a tap on it.
        ShadowDialog.getLatestDialog().findViewById<NavigationView>(R.id.profileNavView).menu.performIdentifierAction(item, 0)
        waitForDestination(item)
    }
}
