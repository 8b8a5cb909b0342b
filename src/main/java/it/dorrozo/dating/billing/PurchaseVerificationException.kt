/*
 * Wraps a purchase whose verification failed, keeping the cause.
 */
package it.dorrozo.dating.billing

import com.android.billingclient.api.Purchase

class PurchaseVerificationException(
  val purchase: Purchase,
  cause: Throwable
) : RuntimeException(cause)
