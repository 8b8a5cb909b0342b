/*
 * Checks where the splash screen sends the user: the access screen without a session, the verify
 * screen for an account whose e-mail is unverified, the radar for a verified account, and the chat
 * list for a message intent. It also checks that install links store their query as the referrer,
 * both at launch and when the running activity receives a new intent.
 */
package it.dorrozo.dating

import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.text.Spanned
import android.text.style.StyleSpan
import android.widget.TextView
import com.selneria.app.R
import it.dorrozo.dating.storage.KeyValueStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.koin.core.context.KoinContextHandler

class SplashRoutingTest : AppTestBase() {

    @Test
    fun withoutSessionLandsOnAccessScreen() {
        launch()
        waitForDestination(R.id.accessFragment)
        // isShown requires the button and all of its parents to be visible.
        assertTrue(activity.findViewById<TextView>(R.id.btnLogin).isShown)
    }

    @Test
    fun pendingEmailGoesToVerifyScreenShowingTheAddressInBold() {
        // The account's e-mail is left unverified before signIn stores its token.
        signIn(backend.createAccount("anna", "anna@example.com", "secret1") { emailVerified = false })
        launch()
        waitForDestination(R.id.signupVerifyFragment)
        val text = activity.findViewById<TextView>(R.id.tvVerifyText).text as Spanned
        val start = text.indexOf("anna@example.com")
        // single() fails if the address has no bold span or more than one.
        val bold = text.getSpans(start, start + "anna@example.com".length, StyleSpan::class.java).single()
        assertEquals(Typeface.BOLD, bold.style)
    }

    @Test
    fun installLinkStoresReferrer() {
        // The query, without the leading question mark, is stored as it is.
        launch(Intent(Intent.ACTION_VIEW, Uri.parse("https://selneria.com/install?utm_source=friend&x=1")))
        val store: KeyValueStore = KoinContextHandler.get().get()
        assertEquals("utm_source=friend&x=1", store.get<String>("referrer"))
        // A link that reaches the open app is read as at launch.
        controller!!.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://selneria.com/install?ref=open")))
        // The second link replaces the first referrer.
        assertEquals("ref=open", store.get<String>("referrer"))
    }

    @Test
    fun verifiedSessionLandsOnRadar() {
        signIn(backend.createAccount("marco", "marco@example.com", "secret1"))
        launch()
        waitForDestination(R.id.radarFragment)
        assertTrue(activity.findViewById<android.view.View>(R.id.radarFilterToolbar).isShown)
    }

    @Test
    fun messageNotificationOfVerifiedSessionOpensChatList() {
        signIn(backend.createAccount("marco", "marco@example.com", "secret"))
        // The intent action alone reaches the chat list; no extras are needed.
        launch(Intent("com.selneria.app.ACTION_MESSAGE"))
        waitForDestination(R.id.chatListFragment)
    }
}
