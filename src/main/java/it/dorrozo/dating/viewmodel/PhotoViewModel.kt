/*
 * Performs actions on one full-size photo through the API. run marks actionResult loading and
 * makes the call. On success it updates the local state the photo menu reads, isPrivate or
 * isProfilePicture, before publishing the action as done.
 */
package it.dorrozo.dating.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import it.dorrozo.dating.model.typedef.AlbumMediaType
import it.dorrozo.dating.net.ApiError
import it.dorrozo.dating.net.ApiService
import it.dorrozo.dating.net.ApiSuccess
import it.dorrozo.dating.net.apiCall
import it.dorrozo.dating.session.SessionManager
import it.dorrozo.dating.view.FullSizePhotoArgs
import kotlinx.coroutines.launch
import retrofit2.Response

/** One full-size photo and the actions on it; [actionResult] tells how the last one went. */
class PhotoViewModel(
    private val args: FullSizePhotoArgs,
    private val api: ApiService,
    private val sessionManager: SessionManager
) : ViewModel() {

    enum class PhotoAction { DELETE_PHOTO, CHANGE_VISIBILITY, SET_PROFILE_PICTURE, REPORT_PICTURE }

    private val result = MutableLiveData<Resource<PhotoAction>>()
    val actionResult: LiveData<Resource<PhotoAction>> = result

    val isOwnPhoto get() = args.isOwn
    var isPrivate = args.isPrivate
        private set
    /**
     * True only for my own photo whose id matches the session user's current photo.
     */
    var isProfilePicture = args.isOwn && sessionManager.currentUser()?.photo?.id == args.media.id
        private set

    /**
     * Reporting changes no local state.
     */
    fun reportPicture() = run(PhotoAction.REPORT_PICTURE) { reportPhoto(args.media.id) }

    /** Moves my photo into [album]. */
    fun changeVisibility(album: AlbumMediaType): Unit =
        run(PhotoAction.CHANGE_VISIBILITY, { isPrivate = album == AlbumMediaType.PRIVATE_PHOTOS }) { changePhotoVisibility(args.media.id, album.value) }

    /**
     * Deleting changes no local state here.
     */
    fun deletePhoto(): Unit = run(PhotoAction.DELETE_PHOTO) { deletePhoto(args.media.id) }

    /** Makes my photo my profile picture, on the server and in the session. */
    fun setAsProfilePicture(): Unit = run(PhotoAction.SET_PROFILE_PICTURE, {
        isProfilePicture = true
        sessionManager.currentUser()?.let { sessionManager.setUser(it.copy(photo = args.media)) }
    }) { setProfilePicture(args.media.id) }

    /** [onSuccess] updates the state the menu is built from before the result is told. */
    private fun run(action: PhotoAction, onSuccess: () -> Unit = {}, call: suspend ApiService.() -> Response<Unit>) {
        // Loading is set before the coroutine starts, so the screen sees it at once.
        result.value = Resource.loading()
        viewModelScope.launch {
            // onSuccess runs inside also, before the assignment, so an observer reacting to the
            // success already sees the new state. For example, moving a photo to PRIVATE_PHOTOS
            // sets isPrivate to true before success(CHANGE_VISIBILITY) is seen. A failure leaves
            // that state unchanged.
            result.value = when (val answer = apiCall(api, call)) {
                is ApiSuccess -> Resource.success(action).also { onSuccess() }
                is ApiError -> Resource.error(answer.exception)
            }
        }
    }
}
