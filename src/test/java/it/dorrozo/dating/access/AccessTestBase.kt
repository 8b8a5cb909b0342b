/*
 * Helpers for the access-screen tests, built on AppTestBase's launch, wait and activity helpers. A
 * test launches the app, waits for the landing destination, swaps the activity's fragment factory,
 * and then drives views by id and waits for snackbars or dialogs. The factory must be swapped
 * after the activity exists and before any navigation to a screen whose fragment class may not
 * load, which is why openLogin calls it between its two waits.
 */
package it.dorrozo.dating.access

import android.app.Dialog
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentFactory
import androidx.navigation.findNavController
import com.selneria.app.R
import it.dorrozo.dating.AppTestBase
import org.robolectric.shadows.ShadowDialog

/** Drives the access screens: fields, dialogs and snackbars as the user sees them. */
abstract class AccessTestBase : AppTestBase() {

    /** Opens the app with no session and goes from the landing screen to the login screen. */
    fun openLogin() {
        launch()
        waitForDestination(R.id.accessFragment)
        emptyScreensForOtherParts()
        activity.findViewById<TextView>(R.id.btnLogin).performClick()
        waitForDestination(R.id.loginFragment)
    }

    /** Home (the radar) and signup are other parts' screens; while not in the build, an empty one stands in. */
    fun emptyScreensForOtherParts() {
        // Class names that loadFragmentClass cannot resolve get a plain Fragment, so navigation
        // still reaches the destination id instead of throwing. Classes that do load are built as
        // usual.
        activity.supportFragmentManager.fragmentFactory = object : FragmentFactory() {
            override fun instantiate(classLoader: ClassLoader, className: String): Fragment =
                if (runCatching { loadFragmentClass(classLoader, className) }.isSuccess) super.instantiate(classLoader, className)
                else Fragment()
        }
    }

    fun type(id: Int, text: String) = activity.findViewById<EditText>(id).setText(text)

    fun click(id: Int) = activity.findViewById<TextView>(id).performClick()


    fun waitForSnackbar(text: Int) = waitUntil { snackbarText() == activity.getString(text) }

    /**
     * Robolectric returns the most recently shown dialog even if it has been dismissed since, so
     * callers check isShowing where that matters.
     */
    val dialog: Dialog? get() = ShadowDialog.getLatestDialog()

    fun navArguments() = activity.findNavController(R.id.navHostMain).currentBackStackEntry?.arguments
}
