/*
 * Sends the app's analytics to Firebase Analytics: Analytics wraps the FirebaseAnalytics instance,
 * and the extension functions and AnalyticsEvents turn app actions into event names and
 * parameters.
 */
package it.dorrozo.dating.analytics

import android.os.Bundle
import androidx.core.os.bundleOf
import com.google.firebase.analytics.FirebaseAnalytics

/** The app's own events, logged as Firebase Analytics' standard events. */
class Analytics(val firebase: FirebaseAnalytics) {
    /**
     * A null params logs the event with no parameters.
     */
    fun log(event: String, params: Bundle? = null) = firebase.logEvent(event, params)
}

/** Remembers how the user signed up (a user property), so later events can be told apart by it. */
fun Analytics.logSignup(method: String?) = firebase.setUserProperty("signup_method", method)

fun Analytics.sendOpenChatEvent() = log(AnalyticsEvents.CHAT_OPEN)

/** The list of products of [skuType] was shown. */
fun Analytics.logSubscription(skuType: String) =
    log(FirebaseAnalytics.Event.VIEW_ITEM_LIST, bundleOf(FirebaseAnalytics.Param.ITEM_LIST_ID to skuType))

/** The app's custom Firebase events. */
enum class AnalyticsEvents(val eventName: String) {
    SUBSCRIPTION_VIEW("subscription_view");

    companion object {
        /**
         * These are plain event names passed to log(); they are constants, not entries of the
         * enum.
         */
        const val CHAT_OPEN = "chat_open"
        const val CHAT_MESSAGE_SENT = "chat_message_sent"
        const val CHAT_OPEN_PROFILE = "chat_open_profile"

        /**
         * Logs Firebase's standard purchase event, with the SKU as the item id.
         */
        fun logPurchase(analytics: Analytics, sku: String) =
            analytics.log(FirebaseAnalytics.Event.PURCHASE, bundleOf(FirebaseAnalytics.Param.ITEM_ID to sku))
    }
}
