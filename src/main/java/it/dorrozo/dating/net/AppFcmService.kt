package it.dorrozo.dating.net

import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import timber.log.Timber

/**
 * Handles special Firebase events related to FCM.
 */
class AppFcmService : FirebaseMessagingService() {
    companion object {}

    /**
     * Called when the FCM token is updated. Nothing is done with it here.
     *
     * @param token Updated FCM token.
     */
    override fun onNewToken(token: String) {
    }

    /**
     * Called when a message is received.
     *
     * @param message Contains the message data and optional [RemoteMessage.Notification].
     */
    override fun onMessageReceived(message: RemoteMessage) {
        val notification: RemoteMessage.Notification? = message.notification

        Timber.d("received FCM message: %s, %s",
                notification?.clickAction, message.data.toString())

        val data = message.data
        // A notification takes precedence and carries the data with it; data-only messages use the
        // data action, and empty messages are dropped.
        when {
            notification != null -> sendNotification(notification, data)
            data.isNotEmpty() -> sendDataMessage(data)
            else -> {
            }
        }
    }

    /**
     * Received a notification message:
     * Convert message into a local broadcast carrying the data, the title and the body.
     *
     * Refer to [androidx.localbroadcastmanager.content.LocalBroadcastManager]
     */
    private fun sendNotification(notification: RemoteMessage.Notification, data: Map<String, String>) {
        // Local broadcasts are delivered only within this app's process.
        val localBroadcastManager = LocalBroadcastManager.getInstance(applicationContext)
        // Without a click action, the fixed notification action is broadcast instead.
        val action = notification.clickAction ?: "com.selneria.app.ACTION_NOTIFICATION"
        val intent = Intent(action)
        // Every data pair becomes a String extra under its own key.
        for (entry in data.entries) {
            intent.putExtra(entry.key, entry.value)
        }
        // Title and body are added after the data, so they overwrite any data entries named
        // extra_title or extra_body.
        intent.putExtra("extra_title", notification.title)
        intent.putExtra("extra_body", notification.body)
        localBroadcastManager.sendBroadcast(intent)
    }

    /**
     * Received a data message:
     * Convert message into a local broadcast carrying the data.
     *
     * Refer to [androidx.localbroadcastmanager.content.LocalBroadcastManager]
     */
    private fun sendDataMessage(data: Map<String, String>) {
        val localBroadcastManager = LocalBroadcastManager.getInstance(applicationContext)
        val intent = Intent("com.selneria.app.ACTION_DATA")
        for (entry in data.entries) {
            intent.putExtra(entry.key, entry.value)
        }
        localBroadcastManager.sendBroadcast(intent)
    }

    /**
     * Called when FirebaseMessaging fails to deliver messages.
     */
    override fun onDeletedMessages() {
    }
}
