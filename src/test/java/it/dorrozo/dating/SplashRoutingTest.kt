package it.dorrozo.dating

import android.content.Intent
import android.net.Uri
import android.widget.TextView
import com.selneria.app.R
import it.dorrozo.dating.chat.noPictures
import it.dorrozo.dating.storage.CityRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.koin.core.context.KoinContextHandler

class SplashRoutingTest : AppTestBase() {

    @Test
    fun withoutSessionLandsOnAccessScreen() {
        launch()
        waitForDestination(R.id.accessFragment)
        assertTrue(activity.findViewById<TextView>(R.id.btnLogin).isShown)
    }

    @Test
    fun installLinkStoresReferrer() {
        launch(Intent(Intent.ACTION_VIEW, Uri.parse("https://selneria.com/install?utm_source=friend&x=1")))
        val store: CityRepository = KoinContextHandler.get().get()
        assertEquals("utm_source=friend&x=1", store.get<String>("referrer"))
    }

    @Test
    fun messageNotificationOfVerifiedSessionOpensChatList() {
        noPictures()
        signIn(backend.createAccount("marco", "marco@example.com", "secret"))
        launch(Intent("com.selneria.app.ACTION_MESSAGE"))
        waitForDestination(R.id.chatListFragment)
    }
}
