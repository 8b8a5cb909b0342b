/*
 * Logs connectivity changes carried by the CONNECTIVITY_ACTION broadcast. filter() supplies the
 * IntentFilter the receiver is registered with.
 */
package it.dorrozo.dating.net

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import timber.log.Timber

/**
 * Follows the connectivity changes broadcast to the app.
 */
class NetStateReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // The broadcast flags the loss of connectivity, so when the extra is missing the state is
        // read as connected.
        val connected = !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)
        Timber.d("connected: %s", connected)
    }

    companion object {
        @Suppress("DEPRECATION")
        fun filter() = IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
    }
}
