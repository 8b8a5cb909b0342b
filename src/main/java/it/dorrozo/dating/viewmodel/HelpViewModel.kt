/*
 * Gives the help screen the session's premium state, the session itself, and a way to clear the
 * session.
 */
package it.dorrozo.dating.viewmodel

import androidx.lifecycle.ViewModel
import it.dorrozo.dating.session.SessionManager

/** What the help screen asks of the session. */
class HelpViewModel(private val sessionManager: SessionManager) : ViewModel() {

    fun isSubscribed(): Boolean = sessionManager.isPremium()

    fun sessionManager(): SessionManager = sessionManager

    fun clearSession() = sessionManager.clearSession()
}
