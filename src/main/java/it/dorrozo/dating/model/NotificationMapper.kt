/*
 * Small rules over users and notifications: whether a session user has premium, which Feature
 * unlocks a notification type, and whether a user can be messaged or viewed.
 */
package it.dorrozo.dating.model

import it.dorrozo.dating.util.Feature

/**
 * Status 5 counts whatever the end time; otherwise subEndMillis is compared with the current time
 * in milliseconds.
 */
object NotificationMapper {
    /** Premium: an account of status 5, or a subscription running until subEnd (seconds). */
    fun isSubscribed(user: SessionUser) = user.accountStatus == 5 || user.subEndMillis > System.currentTimeMillis()
}

/** The feature that unlocks a hidden notification of this type. */
fun featureOf(notification: Notification) = when (notification.type) {
    "visits" -> Feature.NOTIFICATION_VISIT
    "encounters" -> Feature.NOTIFICATION_LIKE
    "matches" -> Feature.NOTIFICATION_MATCH
    "privreq" -> Feature.PRIVATE_PICURES
    else -> Feature.NOTIFICATIONS_GENERIC
}

/** A blocked or disabled account can be neither chatted with nor opened. */
val User.isMessagingEnabled get() = isEnabled && !isBlocked

/**
 * Viewing follows exactly the messaging rule.
 */
fun isViewable(user: User) = user.isMessagingEnabled
