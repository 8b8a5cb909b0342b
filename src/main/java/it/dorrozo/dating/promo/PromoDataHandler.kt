/*
 * A broadcast receiver built around a callback. Registered with filter(), it takes the promo key,
 * title and body out of each ACTION_PROMO intent and passes them to handler.
 */
package it.dorrozo.dating.promo

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

/**
 * Hands a promo push received in the foreground (its key, title and body) to [handler].
 */
class PromoDataHandler(private val handler: (key: String, title: String, body: String) -> Unit) : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // An intent without the promo key is ignored. A missing title or body becomes an empty
        // string instead.
        val key = intent.getStringExtra(EXTRA_PROMO) ?: return
        handler(key, intent.getStringExtra("extra_title").orEmpty(), intent.getStringExtra("extra_body").orEmpty())
    }

    companion object {
        const val ACTION_PROMO = "com.selneria.app.ACTION_PROMO"
        const val EXTRA_PROMO = "promo"

        fun filter() = IntentFilter(ACTION_PROMO)
    }
}
