package it.dorrozo.dating.analytics

/** The names of the app's analytics events. */
@Suppress("EnumEntryName")
enum class AnalyticsEventNames(val key: String) {
    /** The message button of a match card. */
    messageClick("match_message_click");

    fun eventName() = key
}
