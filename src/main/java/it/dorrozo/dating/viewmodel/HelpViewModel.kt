package it.dorrozo.dating.viewmodel

import androidx.lifecycle.ViewModel
import it.dorrozo.dating.session.AccessViewModel

/** What the help screen asks of the session. */
class HelpViewModel(private val accessViewModel: AccessViewModel) : ViewModel() {

    fun isSubscribed(): Boolean = accessViewModel.isPremium()

    fun accessViewModel(): AccessViewModel = accessViewModel

    fun clearSession() = accessViewModel.clearSession()
}
