package it.dorrozo.dating.viewmodel

import androidx.lifecycle.ViewModel
import it.dorrozo.dating.session.SessionManager

/** The signed-in user's traits the screens draw with. */
class HomeViewModel(private val sessionManager: SessionManager) : ViewModel() {
    /** The signed-in user's gender (2 = female), 0 while unknown. */
    val gender: Int get() = sessionManager.currentUser()?.gender ?: 0
}
