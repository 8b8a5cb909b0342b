package it.dorrozo.dating.viewmodel

import androidx.lifecycle.ViewModel
import it.dorrozo.dating.model.User
import it.dorrozo.dating.net.ApiService2
import it.dorrozo.dating.net.apiCall

/** What the signed-in user does to another user. */
class UserService(private val api: ApiService2) : ViewModel() {
    suspend fun block(user: User) = apiCall(api) { blockUser(user.id) }
}
