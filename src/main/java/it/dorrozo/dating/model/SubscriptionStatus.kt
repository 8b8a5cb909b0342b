/*
 * Status, credit balance and subscription end, as read from an account reply.
 */
package it.dorrozo.dating.model

/**
 * The account state the server sends back after a purchase or a session refresh.
 */
interface SubscriptionStatus {
    val status: Int
    val credits: Int
    val subEnd: Long
}
