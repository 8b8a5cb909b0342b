/*
 * Holds the analytics event names: PURCHASE and SIGN_UP reuse Firebase's standard event names,
 * while the companion's profile clicks and gift event are plain strings outside the entries.
 */
package it.dorrozo.dating.analytics

import com.google.firebase.analytics.FirebaseAnalytics

/** The names of the app's analytics events; callers read them as `key`, `eventName` or `eventName()`. */
@Suppress("EnumEntryName")
enum class AnalyticsEventNames(val key: String) {
    /** The message button of a match card. */
    messageClick("match_message_click"),
    /** The premium call to action of the user menu. */
    premium("menu_premium_click"),
    PURCHASE(FirebaseAnalytics.Event.PURCHASE),
    SIGN_UP(FirebaseAnalytics.Event.SIGN_UP);

    /**
     * The property and the function share a name, and both return key.
     */
    val eventName: String get() = key

    fun eventName() = key

    companion object {
        const val profileChat = "profile_chat_click"
        const val profileFavorite = "profile_favorite_click"
        const val profileLike = "profile_like_click"

        fun giftSentEvent() = "chat_gift_sent"
    }
}
