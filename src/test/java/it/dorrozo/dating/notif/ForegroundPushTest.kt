/*
 * Hands a foreground push to the app's messaging service, then checks both the notification it
 * posts and where tapping that notification leads. The test signs in and waits for the radar
 * screen, then builds the RemoteMessage from a bundle. It reads the posted notification from the
 * shadow NotificationManager, then replays its content intent into the running activity while
 * recording every navigation destination.
 */
package it.dorrozo.dating.notif

import android.app.NotificationManager
import android.content.Context
import androidx.core.os.bundleOf
import androidx.navigation.findNavController
import com.google.firebase.messaging.RemoteMessage
import com.selneria.app.R
import it.dorrozo.dating.AppTestBase
import it.dorrozo.dating.net.AppFcmService
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class ForegroundPushTest : AppTestBase() {

    /** Hands a push to the app's messaging service, as the host does while the app is in front. */
    private fun push(vararg data: Pair<String, String>) =
        Robolectric.setupService(AppFcmService::class.java).onMessageReceived(RemoteMessage(bundleOf("gcm.n.e" to "1", *data)))

    private fun openApp() {
        signIn(backend.createAccount("anna", "anna@mail.it", "secret"))
        launch()
        waitForDestination(R.id.radarFragment)
    }

    @Test
    fun pushIsPostedOnItsChannelAndItsTapOpensTheNotificationsThroughTheSplash() {
        openApp()
        push("gcm.n.title" to "New match", "gcm.n.body" to "You and marco like each other",
            "gcm.n.click_action" to "com.selneria.app.ACTION_MATCH")

        val manager = shadowOf(context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        // The notification may be posted after onMessageReceived returns, so the test waits for
        // it.
        waitUntil { manager.allNotifications.isNotEmpty() }
        val posted = manager.allNotifications.single()
        assertEquals("matches", posted.channelId)
        assertEquals("You and marco like each other", posted.extras.getString("android.text"))

        val visited = mutableListOf<Int>()
        // A destination listener is called at once with the current destination when it is added,
        // so the list is cleared before the tap.
        activity.findNavController(R.id.navHostMain).addOnDestinationChangedListener { _, d, _ -> visited += d.id }
        visited.clear()
        // Delivers the intent stored in the notification's PendingIntent to the already running
        // activity, as a tap on the notification would.
        controller!!.newIntent(shadowOf(posted.contentIntent).savedIntent)
        waitUntil { visited.lastOrNull() == R.id.notificationsFragment }
        assertEquals(listOf(R.id.splashScreenFragment, R.id.notificationsFragment), visited)
    }
}
