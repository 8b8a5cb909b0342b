package it.dorrozo.dating.analytics

/** The names of the app's analytics events. */
@Suppress("EnumEntryName")
enum class AnalyticsEventNames(val key: String) {
    /** A premium subscription was bought. */
    PURCHASE("premium_purchase");

    fun eventName() = key
}
