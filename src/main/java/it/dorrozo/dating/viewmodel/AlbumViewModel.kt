/*
 * Holds LiveData for my two albums and my profile picture, set directly from suspend functions.
 * refresh loads the public album and then the private one, marking each as loading first, and
 * stops at the first failure by throwing, so a failed public album leaves the private one
 * unfetched. upload sends a photo through PhotoUploader and then runs refresh.
 */
package it.dorrozo.dating.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import it.dorrozo.dating.media.LocalPhoto
import it.dorrozo.dating.media.PhotoUploadException
import it.dorrozo.dating.media.PhotoUploadRequest
import it.dorrozo.dating.media.PhotoUploader
import it.dorrozo.dating.model.Photo
import it.dorrozo.dating.model.typedef.AlbumMediaType
import it.dorrozo.dating.net.ApiService
import it.dorrozo.dating.net.apiCall
import it.dorrozo.dating.session.SessionManager
import it.dorrozo.dating.util.setValueFromCallResult

/**
 * My album: the photos of each album and my profile picture ([profilePhoto]), fetched from the server,
 * and new photos sent there through the upload service.
 */
class AlbumViewModel(
    private val api: ApiService,
    private val uploader: PhotoUploader,
    private val sessionManager: SessionManager
) : ViewModel() {

    val publicPhotos = MutableLiveData<Resource<List<Photo>>>()
    val privatePhotos = MutableLiveData<Resource<List<Photo>>>()
    val profilePhoto = MutableLiveData<Photo>()

    /** Fetches both albums again; throws PhotoUploadException when one can't be had. */
    suspend fun refresh() {
        // The profile picture comes from the session's current user; with no user it is left
        // unchanged.
        sessionManager.currentUser()?.let { profilePhoto.value = it.photo }
        for ((type, album) in listOf(AlbumMediaType.PUBLIC_PHOTOS to publicPhotos, AlbumMediaType.PRIVATE_PHOTOS to privatePhotos)) {
            // Observers see a loading state before the call result replaces it.
            album.value = Resource.loading()
            album.setValueFromCallResult(apiCall(api) { getMyPhotos(type.value) })
            // A fetch failure is thrown as a PhotoUploadException with ERR_OTHER, so callers of
            // both refresh and upload handle a single exception type.
            if (album.value!!.isError()) throw PhotoUploadException(PhotoUploadException.ERR_OTHER)
        }
    }

    /** Uploads [photo] into its album, then fetches the albums; throws PhotoUploadException. */
    suspend fun upload(photo: LocalPhoto) {
        // If uploading throws, refresh is not reached and the albums keep their old values.
        uploader.upload(PhotoUploadRequest(photo, false))
        refresh()
    }
}
