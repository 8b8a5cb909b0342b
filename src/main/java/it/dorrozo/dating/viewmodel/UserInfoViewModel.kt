/*
 * Loads the signed-in user's info on creation and keeps two copies: myInfoResource with the load
 * state and myInfoData with the info that the screen edits. updateMyInfo saves a request and
 * reports through updateResult. On success it copies the new username and city into the session
 * user.
 */
package it.dorrozo.dating.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import it.dorrozo.dating.model.MyInfo
import it.dorrozo.dating.model.UpdateMyInfoRequest
import it.dorrozo.dating.net.ApiService
import it.dorrozo.dating.net.ApiSuccess
import it.dorrozo.dating.net.apiCall
import it.dorrozo.dating.session.SessionManager
import it.dorrozo.dating.util.setValueFromCallResult
import it.dorrozo.dating.view.custom.CitySelectorView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** My info as the server has it ([myInfoResource]), edited in [myInfoData], and its update. */
class UserInfoViewModel(
    private val api: ApiService,
    val cityProvider: CitySelectorView.Provider,
    private val sessionManager: SessionManager
) : ViewModel() {

    val myInfoResource = MutableLiveData<Resource<MyInfo>>()
    val myInfoData = MutableLiveData<MyInfo>()
    val updateResult = MutableLiveData<Resource<Unit>>()

    init {
        // The first load starts as soon as the view model is created.
        reloadMyInfo()
    }

    /**
     * Loads my info in a posted coroutine: a view that observes right after asking for a reload
     * first gets the stale state (UserInfoFragment skips a stale error), then loading and the result.
     */
    fun reloadMyInfo() {
        viewModelScope.launch(Dispatchers.Main) {
            myInfoResource.value = Resource.loading()
            val result = apiCall(api) { getMyInfo() }
            (result as? ApiSuccess)?.let { myInfoData.value = it.data }
            // myInfoData changes only on success, so a failed reload keeps the last loaded info
            // for editing. myInfoResource gets the outcome after that.
            myInfoResource.setValueFromCallResult(result)
        }
    }

    /** Saves [request]; the session user (which the user menu shows) takes the saved username and city first. */
    fun updateMyInfo(request: UpdateMyInfoRequest) {
        // Loading is set before the call starts, so the screen can show progress at once.
        updateResult.value = Resource.loading()
        viewModelScope.launch {
            val result = apiCall(api) { updateMyInfo(request) }
            // A failed update leaves the session user untouched, and with no session user nothing
            // is copied.
            if (result is ApiSuccess) sessionManager.currentUser()?.let { sessionManager.setUser(it.copy(username = request.username, city = request.city)) }
            updateResult.setValueFromCallResult(result)
        }
    }
}
