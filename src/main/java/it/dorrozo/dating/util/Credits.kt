package it.dorrozo.dating.util

/**
 * Whether a tap on the credit balance may open the credit purchase: only an active account
 * (status above 0) can buy credits.
 */
fun openAskCreditsDialogOnClick(status: Int): Boolean = status > 0
