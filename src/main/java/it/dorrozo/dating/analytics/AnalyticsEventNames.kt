package it.dorrozo.dating.analytics

import com.google.firebase.analytics.FirebaseAnalytics

/** Names of the events the screens log. */
enum class AnalyticsEventNames(val key: String) {
    SIGN_UP(FirebaseAnalytics.Event.SIGN_UP)
}
