package it.dorrozo.dating.analytics

import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics

/** The app's own events, logged to Firebase Analytics. */
class Analytics(private val firebase: FirebaseAnalytics) {
    fun logEvent(name: String, params: Bundle? = null) = firebase.logEvent(name, params)
}

fun Analytics.sendOpenChatEvent() = logEvent(AnalyticsEvents.CHAT_OPEN)

object AnalyticsEvents {
    const val CHAT_OPEN = "chat_open"
    const val CHAT_MESSAGE_SENT = "chat_message_sent"
    const val CHAT_OPEN_PROFILE = "chat_open_profile"
}

object AnalyticsEventNames {
    fun giftSentEvent() = "gift_sent"
}
