/*
 * Tests the Facebook sign-in paths on the landing and login screens against the test backend. Each
 * test stores a Facebook profile in the backend, sets the account that FacebookSignIn reports,
 * clicks a Facebook button and then waits for a destination, a dialog or a snackbar.
 * FacebookSignIn.account is static state that outlives a test, so the @After hook clears it before
 * the next test starts.
 */
package it.dorrozo.dating.access

import androidx.appcompat.app.AlertDialog
import com.facebook.FacebookSignIn
import com.google.gson.JsonObject
import androidx.navigation.findNavController
import com.selneria.app.R
import it.dorrozo.dating.net.FbSignupData
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class FacebookSignInTest : AccessTestBase() {

    /** The Facebook profile [id] exists, and the user signs in with it. */
    private fun signInWithFacebook(id: String, email: String) {
        // The profile is stored under the same id that FacebookSignIn.account gets, which ties the
        // sign-in to this profile's data.
        backend.facebookProfiles[id] = JsonObject().apply {
            addProperty("facebookId", id)
            addProperty("email", email)
        }
        FacebookSignIn.account = id
    }

    private fun openLanding() {
        launch()
        waitForDestination(R.id.accessFragment)
        emptyScreensForOtherParts()
    }

    /** The Facebook data the signup graph was opened with. */
    private fun signupData() = activity.findNavController(R.id.navHostMain).getBackStackEntry(R.id.nav_graph_signup)
        .arguments?.getParcelable<FbSignupData>("fbSignupData")

    @After
    fun signOut() {
        FacebookSignIn.account = null
    }

    @Test
    fun newFacebookUserGoesToSignupWithItsData() {
        signInWithFacebook("fb-carla", "carla@example.com")
        openLanding()
        click(R.id.btnContinueWithFacebook)
        waitForDestination(R.id.signupStepLookingForFragment)
        assertEquals("carla@example.com", signupData()?.data?.email)
        // The test expects an address that arrives through Facebook to count as already verified.
        assertTrue(signupData()!!.emailVerified)
    }

    @Test
    fun knownFacebookUserLogsInFromTheLoginScreen() {
        // The account has no password and is linked to the same Facebook id, so login is expected
        // to go straight to the radar.
        backend.createAccount("carla", "carla@example.com", null) { facebookId = "fb-carla" }
        signInWithFacebook("fb-carla", "carla@example.com")
        openLogin()
        click(R.id.btnLoginWithFacebook)
        waitForDestination(R.id.radarFragment)
    }

    @Test
    fun newFacebookUserOnTheLoginScreenIsAskedToSignUpWithFacebook() {
        signInWithFacebook("fb-carla", "carla@example.com")
        openLogin()
        click(R.id.btnLoginWithFacebook)
        // On the login screen, an unknown Facebook user is offered signup in a dialog. Its
        // positive button opens signup with the Facebook id carried over.
        waitUntil { dialog?.isShowing == true }
        (dialog as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitForDestination(R.id.signupStepLookingForFragment)
        assertEquals("fb-carla", signupData()?.data?.facebookId)
    }

    @Test
    fun facebookErrorsShowTheirMessages() {
        // An account with this address logs in with a password.
        backend.createAccount("dario", "dario@example.com", "secret1")
        signInWithFacebook("fb-dario", "dario@example.com")
        // All three cases run on the same landing screen without relaunching. Each case changes
        // the backend and the Facebook account before the next click.
        openLanding()
        click(R.id.btnContinueWithFacebook)
        waitForSnackbar(R.string.login_error_method_classic)

        // The address belongs to another Facebook profile.
        backend.createAccount("elena", "elena@example.com", null) { facebookId = "fb-elena-old" }
        signInWithFacebook("fb-elena", "elena@example.com")
        click(R.id.btnContinueWithFacebook)
        waitForSnackbar(R.string.signup_fb_ids_dont_match)

        // The server refuses the token: one retry, then the error.
        FacebookSignIn.account = "fb-unknown"
        // Counting from here isolates this click's traffic. Exactly two requests are expected: the
        // refused call and its single retry. The app then stays on the landing destination.
        val requests = backend.server.requestCount
        click(R.id.btnContinueWithFacebook)
        waitForSnackbar(R.string.error_generic_text)
        assertEquals(requests + 2, backend.server.requestCount)
        assertEquals(R.id.accessFragment, destination)
    }
}
