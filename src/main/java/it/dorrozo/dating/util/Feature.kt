/*
 * Names the app's features; constants carry ordinals in declaration order, so reordering changes
 * those values.
 */
package it.dorrozo.dating.util

enum class Feature {
    UNLIMITED_MATCH,
    REVEAL_MESSAGE,
    NOTIFICATIONS_GENERIC,
    NOTIFICATION_VISIT,
    NOTIFICATION_LIKE,
    NOTIFICATION_MATCH,
    PRIVATE_PICURES,
    FULL_SIZE_PICTURES,
    FAVORITES,
    CREDITS,
    GIFTS,
    CHAT,
    READING_CONFIRMATION
}
