/*
 * Tests the screen that an account with an unconfirmed address lands on: resending the
 * confirmation, changing the address, following a confirmation link and logging out.
 * openVerifyScreen creates the account with emailVerified false, puts its session in place before
 * launch and waits for the verify destination. Each test then changes the backend account or
 * drives the screen, and checks both sides.
 */
package it.dorrozo.dating.access

import android.content.Intent
import android.net.Uri
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import backend.Backend
import backend.confirmationLink
import com.selneria.app.R
import it.dorrozo.dating.session.SessionManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.koin.core.context.KoinContextHandler
import org.robolectric.shadows.ShadowToast

class VerifyEmailTest : AccessTestBase() {
    /**
     * Set only by openVerifyScreen, so every test must call it before touching this field.
     */
    private lateinit var anna: Backend.Account

    /** Starts the app for an account whose address is not confirmed yet. */
    private fun openVerifyScreen() {
        anna = backend.createAccount("anna", "anna@example.com", "secret1") { emailVerified = false }
        signIn(anna)
        launch()
        waitForDestination(R.id.signupVerifyFragment)
    }

    @Test
    fun resendSendsTheEmailOrShowsTheServersReason() {
        openVerifyScreen()
        click(R.id.btnResendVerificationEmail)
        waitForSnackbar(R.string.signup_verify_sent_again)
        // One stored code means the resend reached the backend exactly once.
        assertEquals(1, backend.confirmationCodes.size)

        // Marking the account confirmed on the backend makes the next resend fail. The snackbar
        // then shows the server's own text, not a string resource.
        anna.emailVerified = true
        click(R.id.btnResendVerificationEmail)
        waitUntil { snackbarText() == "anna@example.com is already confirmed" }
    }

    @Test
    fun editedAddressIsShownOnceTheServerTakesIt() {
        openVerifyScreen()
        click(R.id.btnEditEmail)
        val dialog = dialog as AlertDialog
        val address = dialog.findViewById<EditText>(android.R.id.edit)!!
        address.setText("anna@")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // This text is not a resource string, so it is expected to come from the server's reply.
        // The dialog stays open so the address can be corrected.
        waitUntil { snackbarText() == "anna@ is not a valid address" }
        assertTrue(dialog.isShowing)

        address.setText("anna.new@example.com")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { !dialog.isShowing }
        assertTrue(activity.findViewById<TextView>(R.id.tvVerifyText).text.contains("anna.new@example.com"))
        assertEquals("anna.new@example.com", anna.email)
    }

    @Test
    fun confirmationLinkThatArrivesWhileOpenConfirmsAndGoesHome() {
        openVerifyScreen()
        // newIntent hands the link to the running activity, just as a link opened while the app is
        // in front would.
        controller!!.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(backend.confirmationLink(anna))))
        waitForDestination(R.id.radarFragment)
        assertTrue(anna.emailVerified)
        assertEquals(context.getString(R.string.signup_email_verified), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun logoutEndsTheSessionAndGoesToTheLandingScreen() {
        openVerifyScreen()
        click(R.id.btnLogout)
        waitForDestination(R.id.accessFragment)
        // A null token shows that the session itself was cleared, not only that navigation
        // happened.
        assertNull(KoinContextHandler.get().get<SessionManager>().token)
    }
}
