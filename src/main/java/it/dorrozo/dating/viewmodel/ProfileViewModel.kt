package it.dorrozo.dating.viewmodel

import androidx.lifecycle.ViewModel
import it.dorrozo.dating.model.SessionUser
import it.dorrozo.dating.net.ApiService2
import it.dorrozo.dating.net.ApiSuccess
import it.dorrozo.dating.net.apiCall
import it.dorrozo.dating.session.AccessViewModel
import it.dorrozo.dating.storage.CityRepository

/** The signed-in user's own profile, as the screen after signup completes it. */
class ProfileViewModel(
    private val accessViewModel: AccessViewModel,
    private val api: ApiService2,
    store: CityRepository
) : ViewModel() {

    val profile: SessionUser get() = accessViewModel.accountInfo()

    /** The picture of the social account the user signed up with, if any. */
    val socialPictureUrl: String? = store.get<String>(SignupFlowViewModel.SOCIAL_PICTURE)

    /** A profile with its picture is complete. */
    val profileComplete: Boolean get() = profile.hasPhoto

    /** The session user has a picture now. */
    fun onPhotoUploaded() = accessViewModel.setUser(profile.copy(hasPhoto = true))

    /** Tells the server the profile is complete as it is (no picture). */
    suspend fun saveProfileChanges(): Boolean =
        (apiCall(api) { saveProfile() } is ApiSuccess).also { if (it) reloadUser() }

    private suspend fun reloadUser() {
        (apiCall(api) { verifySession() } as? ApiSuccess)?.data?.user?.let(accessViewModel::setUser)
    }
}
