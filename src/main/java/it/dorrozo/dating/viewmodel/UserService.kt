/*
 * Blocks another user with one API call and returns that call's result unchanged.
 */
package it.dorrozo.dating.viewmodel

import androidx.lifecycle.ViewModel
import it.dorrozo.dating.model.User
import it.dorrozo.dating.net.ApiService
import it.dorrozo.dating.net.apiCall

/** What the signed-in user does to another user. */
class UserService(private val api: ApiService) : ViewModel() {
    suspend fun block(user: User) = apiCall(api) { blockUser(user.id) }
}
