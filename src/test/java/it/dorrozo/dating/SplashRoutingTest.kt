package it.dorrozo.dating

import android.content.Intent
import android.net.Uri
import android.widget.TextView
import com.selneria.app.R
import it.dorrozo.dating.storage.CityRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.koin.core.context.GlobalContext

class SplashRoutingTest : AppTestBase() {

    @Test
    fun withoutSessionLandsOnAccessScreen() {
        launch()
        waitForDestination(R.id.accessFragment)
        assertTrue(activity.findViewById<TextView>(R.id.btnLogin).isShown)
    }

    @Test
    fun verifiedSessionGoesHome() {
        signIn(backend.createAccount("anna", "anna@example.com", "secret1"))
        launch()
        waitForDestination(R.id.radarFragment)
    }

    @Test
    fun messageNotificationOpensChatList() {
        signIn(backend.createAccount("anna", "anna@example.com", "secret1"))
        launch(Intent("com.selneria.app.ACTION_MESSAGE"))
        waitForDestination(R.id.chatListFragment)
    }

    @Test
    fun pendingEmailGoesToVerifyScreenWithAddress() {
        signIn(backend.createAccount("anna", "anna@example.com", "secret1") { emailVerified = false })
        launch()
        waitForDestination(R.id.signupVerifyFragment)
        assertTrue(activity.findViewById<TextView>(R.id.tvVerifyText).text.contains("anna@example.com"))
    }

    @Test
    fun installLinkStoresReferrer() {
        launch(Intent(Intent.ACTION_VIEW, Uri.parse("https://selneria.com/install?utm_source=friend&x=1")))
        val store: CityRepository = GlobalContext.get().get()
        assertEquals("utm_source=friend&x=1", store.get<String>("referrer"))
    }
}
