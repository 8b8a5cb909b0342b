package it.dorrozo.dating.analytics

/** Names of the analytics events the screens log. */
object AnalyticsEventNames {
    const val profileChat = "profile_chat"
    const val profileFavorite = "profile_favorite"
    const val profileLike = "profile_like"
}
