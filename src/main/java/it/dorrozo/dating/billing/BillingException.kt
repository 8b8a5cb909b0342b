/*
 * Carries the failing billing response code, also shown in the message.
 */
package it.dorrozo.dating.billing

class BillingException(val responseCode: Int) :
  RuntimeException("response code: $responseCode")
