/*
 * Turns a re-broadcast push into a system notification. The intent's action picks the channel in
 * CHANNELS and becomes the action of the MainActivity intent that the notification opens. filter()
 * registers the receiver for exactly the CHANNELS actions, so under that filter every action it
 * receives has a channel for getValue to find. Title and body come from the push extras and may be
 * null.
 */
package it.dorrozo.dating.net

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.selneria.app.R
import it.dorrozo.dating.MainActivity

/**
 * Posts the pushes that [AppFcmService] re-broadcasts while the app runs, on the channel of their
 * kind. Tapping one opens the app with the push's action, which the splash screen routes.
 */
class PushReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action ?: return
        // NEW_TASK lets the activity start from a receiver's context. CLEAR_TOP drops any
        // activities above an existing MainActivity.
        val open = Intent(context, MainActivity::class.java).setAction(action)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        val notification = NotificationCompat.Builder(context, CHANNELS.getValue(action))
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(intent.getStringExtra("extra_title"))
            .setContentText(intent.getStringExtra("extra_body"))
            .setAutoCancel(true)
            .setContentIntent(PendingIntent.getActivity(context, action.hashCode(), open, PendingIntent.FLAG_IMMUTABLE))
            .build()
        NotificationManagerCompat.from(context).notify(action.hashCode(), notification)
    }

    companion object {
        /** Each push action and the notification channel MainActivity creates for it. */
        private val CHANNELS = mapOf(
            "com.selneria.app.ACTION_MESSAGE" to "messages",
            "com.selneria.app.ACTION_REQUEST" to "privreq",
            "com.selneria.app.ACTION_LIKE" to "encounters",
            "com.selneria.app.ACTION_MATCH" to "matches",
            "com.selneria.app.ACTION_VISIT" to "visits"
        )

        /**
         * Built from the keys of CHANNELS, so adding one pair there both maps its channel and
         * subscribes the receiver to its action.
         */
        fun filter() = IntentFilter().apply { CHANNELS.keys.forEach(::addAction) }
    }
}
