/*
 * Starts the camera or the image picker with a request code that carries the album type. When the
 * result comes back, it becomes a LocalPhoto posted on the photo LiveData. setPhoto takes the same
 * route for a bitmap already in memory, writing it to a file first. Fragments call the start
 * methods and forward their activity results to handleActivityResult.
 */
package it.dorrozo.dating.media

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.selneria.app.R
import it.dorrozo.dating.model.typedef.AlbumMediaType
import java.io.File

/**
 * Where a new photo comes from: the camera (CameraActivity), the system's image picker, or a
 * bitmap the app already has. The chosen photo is handed on through [photo].
 */
class MediaRepository {

    private val _photo = MutableLiveData<LocalPhoto>()
    val photo: LiveData<LocalPhoto> = _photo

    /**
     * The request code is 310 plus the album type's value, so that value must stay below 10 for
     * handleActivityResult to recover both parts.
     */
    fun startNewPhotoActivity(fragment: Fragment, type: AlbumMediaType) =
        CameraActivity.launch(fragment, REQUEST_CAMERA + type.value, fragment.getString(R.string.app_name))

    fun startPickPhotoActivity(fragment: Fragment, type: AlbumMediaType) =
        fragment.startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQUEST_GALLERY + type.value)

    /** False for a result that is not one of these requests; the album type is in the request code. */
    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        // Strips the last digit to get the base code: 312 gives 310 (camera) and type value 2. An
        // unrelated code returns false before data is read.
        val uri = when (requestCode - requestCode % 10) {
            REQUEST_CAMERA -> CameraActivity.parseOutputUri(data)
            REQUEST_GALLERY -> data?.data
            else -> return false
        }
        // A cancelled or empty result is still consumed and returns true, but nothing is posted.
        if (resultCode == Activity.RESULT_OK && uri != null) {
            // setValue must run on the main thread, which is where activity results arrive.
            _photo.value = LocalPhoto(uri, AlbumMediaType.fromValue(requestCode % 10))
        }
        return true
    }

    /**
     * Hands on [bitmap] (e.g. a downloaded picture) as a public photo, kept in a JPEG file outside
     * the cache dir, where PhotoUploadWorker puts its copy under the same name.
     */
    fun setPhoto(context: Context, bitmap: Bitmap) {
        // The millisecond timestamp in the name keeps each call's file separate.
        val file = File(context.filesDir, "picture_${System.currentTimeMillis()}.jpg")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        _photo.value = LocalPhoto(Uri.fromFile(file), AlbumMediaType.PUBLIC_PHOTOS)
    }

    companion object {
        private const val REQUEST_CAMERA = 310
        private const val REQUEST_GALLERY = 320
    }
}
