/*
 * Backs a profile screen. For another user, it loads their info into userInfo and sends likes,
 * favourite changes and private-album requests; for the signed-in user, it reads and updates the
 * session profile after signup. user must be set before any call that uses it, or the lateinit
 * read throws. Favourites are written to Room first and sent to the server by a WorkManager job.
 */
package it.dorrozo.dating.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import it.dorrozo.dating.model.FavoriteUser
import it.dorrozo.dating.model.Photo
import it.dorrozo.dating.model.SessionUser
import it.dorrozo.dating.model.User
import it.dorrozo.dating.model.UserInfo
import it.dorrozo.dating.model.room.FavoriteUserDao
import it.dorrozo.dating.model.wm.ToggleFavoriteUserWork
import it.dorrozo.dating.net.ApiError
import it.dorrozo.dating.net.ApiResult
import it.dorrozo.dating.net.ApiService
import it.dorrozo.dating.net.ApiSuccess
import it.dorrozo.dating.net.apiCall
import it.dorrozo.dating.interaction.ActionFailure
import it.dorrozo.dating.interaction.ActionResult
import it.dorrozo.dating.interaction.ActionSuccess
import it.dorrozo.dating.interaction.InteractionRepository
import it.dorrozo.dating.interaction.Requested
import it.dorrozo.dating.session.SessionManager
import it.dorrozo.dating.storage.KeyValueStore
import it.dorrozo.dating.util.setValueFromCallResult
import kotlinx.coroutines.launch

/**
 * A profile: another user's (their info, and what the signed-in user can do with them), or the
 * signed-in user's own, as the screen after signup completes it.
 */
class ProfileViewModel(
    private val api: ApiService,
    private val sessionManager: SessionManager,
    private val favorites: FavoriteUserDao,
    private val workManager: WorkManager,
    private val interactions: InteractionRepository,
    store: KeyValueStore
) : ViewModel() {

    /** The other user whose profile is shown. */
    lateinit var user: User

    /**
     * Read from the session each time, so it reflects setUser calls made here.
     */
    val profile: SessionUser get() = sessionManager.accountInfo()

    /** The picture of the social account the user signed up with, if any. */
    val socialPictureUrl: String? = store.get<String>(SignupFlowViewModel.SOCIAL_PICTURE)?.takeIf { it.isNotEmpty() }

    /** A profile with its picture is complete. */
    val profileComplete: Boolean get() = profile.hasPhoto

    /** The session user has [photo] as their picture now. */
    fun onPhotoUploaded(photo: Photo) = sessionManager.setUser(profile.copy(hasPhoto = true, photo = photo))

    /** Tells the server the profile is complete as it is (no picture). */
    suspend fun saveProfileChanges(): Boolean =
        (apiCall(api) { saveProfile() } is ApiSuccess).also { if (it) reloadUser() }

    /**
     * Refreshes the session user from a session check; on any error the session is left as it was.
     */
    private suspend fun reloadUser() {
        (apiCall(api) { verifySession() } as? ApiSuccess)?.data?.user?.let(sessionManager::setUser)
    }

    private val info = MutableLiveData<Resource<UserInfo>>()
    val userInfo: LiveData<Resource<UserInfo>> = info

    /** Loads the info unless it is loaded or loading. */
    fun load() {
        // Once an error is stored, load does nothing more; reload is needed to try again.
        if (info.value == null) reload()
    }

    fun reload() {
        info.value = Resource.loading()
        // The call runs in viewModelScope, and its result replaces the loading state.
        viewModelScope.launch { info.setValueFromCallResult(apiCall(api) { getUserInfo(user.id) }) }
    }

    fun isPremium() = sessionManager.isPremium()

    /** Stores the user as a favourite and has the server add it; false if it is one already. */
    fun addToFavorites(): Boolean {
        // Only the loaded info is checked; while nothing is loaded the user is added anyway.
        if (info.value?.getOrNull()?.favorite == true) return false
        viewModelScope.launch {
            favorites.insert(FavoriteUser(user, false))
            workManager.enqueue(
                OneTimeWorkRequest.Builder(ToggleFavoriteUserWork::class.java)
                    .setInputData(ToggleFavoriteUserWork.createInputData(user.id, true)).build()
            )
        }
        // Returns before the insert and the work have run; they happen in viewModelScope.
        return true
    }

    suspend fun like(): ActionResult = interactions.interact(user.id, 1).also {
        // The local flag turns true only on success without the limit reached.
        if (it is ActionSuccess && !it.limitReached) user.isLiked = true
    }

    /** Asks for access to the private album. */
    suspend fun requestPrivatePics() = apiCall(api) { requestPrivatePics(user.id) }.toRequested()

    /** Asks the user, who has no private album, to make one. */
    suspend fun requestNoPrivatePics() = apiCall(api) { requestNoPrivatePics(user.id) }.toRequested()

    /**
     * Maps a plain API answer to an ActionResult, so the private-album requests give the same
     * result type as like.
     */
    private fun ApiResult<Unit>.toRequested(): ActionResult = when (this) {
        is ApiSuccess -> Requested
        is ApiError -> ActionFailure(exception)
    }
}
