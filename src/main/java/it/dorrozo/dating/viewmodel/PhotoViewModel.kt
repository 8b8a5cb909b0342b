package it.dorrozo.dating.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import it.dorrozo.dating.model.typedef.AlbumMediaType
import it.dorrozo.dating.net.ApiError
import it.dorrozo.dating.net.ApiService2
import it.dorrozo.dating.net.ApiSuccess
import it.dorrozo.dating.net.apiCall
import it.dorrozo.dating.session.AccessViewModel
import it.dorrozo.dating.view.FullSizePhotoArgs
import kotlinx.coroutines.launch
import retrofit2.Response

/** One full-size photo and the actions on it; [actionResult] tells how the last one went. */
class PhotoViewModel(
    private val args: FullSizePhotoArgs,
    private val api: ApiService2,
    access: AccessViewModel
) : ViewModel() {

    enum class PhotoAction { DELETE_PHOTO, CHANGE_VISIBILITY, SET_PROFILE_PICTURE, REPORT_PICTURE }

    private val result = MutableLiveData<Resource<PhotoAction>>()
    val actionResult: LiveData<Resource<PhotoAction>> = result

    val isOwnPhoto get() = args.isOwn
    var isPrivate = args.isPrivate
        private set
    var isProfilePicture = args.isOwn && access.currentUser()?.photo?.id == args.media.id
        private set

    fun reportPicture() = run(PhotoAction.REPORT_PICTURE) { reportPhoto(args.media.id) }

    // The own-photo actions belong to the album part (my album).
    fun changeVisibility(album: AlbumMediaType): Unit = TODO("own photos: $album")

    fun deletePhoto(): Unit = TODO("own photos")

    fun setAsProfilePicture(): Unit = TODO("own photos")

    private fun run(action: PhotoAction, call: suspend ApiService2.() -> Response<Unit>) {
        result.value = Resource.loading()
        viewModelScope.launch {
            result.value = when (val answer = apiCall(api, call)) {
                is ApiSuccess -> Resource.success(action)
                is ApiError -> Resource.error(answer.exception)
            }
        }
    }
}
