/*
 * Sends the app's error logging to Timber's error level.
 */
package app.logging

import timber.log.Timber

/** The app's error log (Timber). */
fun logError(t: Throwable) = Timber.e(t)

fun logError(message: String) = Timber.e(message)
