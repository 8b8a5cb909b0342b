/*
 * Carries one photo upload between callers and the worker by flattening it into WorkManager Data
 * and reading it back. toWorkData and fromWorkData must use the same keys.
 */
package it.dorrozo.dating.media

import android.net.Uri
import androidx.work.Data
import androidx.work.workDataOf
import it.dorrozo.dating.model.typedef.AlbumMediaType

/** One photo to upload into an album, optionally as the profile picture. */
data class PhotoUploadRequest(val uri: Uri, val type: AlbumMediaType, val asProfilePicture: Boolean) {

    constructor(photo: LocalPhoto, asProfilePicture: Boolean) : this(photo.uri, photo.type, asProfilePicture)

    /**
     * The Uri goes as its string and the type as its int value, because Data holds only simple
     * types.
     */
    fun toWorkData(): Data = workDataOf(KEY_URI to uri.toString(), KEY_TYPE to type.value, KEY_PROFILE to asProfilePicture)

    companion object {
        private const val KEY_URI = "uri"
        private const val KEY_TYPE = "type"
        private const val KEY_PROFILE = "profile"

        // A missing type falls back to PUBLIC_PHOTOS, and a missing profile flag falls back to
        // false.
        fun fromWorkData(data: Data) = PhotoUploadRequest(
            Uri.parse(data.getString(KEY_URI)),
            AlbumMediaType.fromValue(data.getInt(KEY_TYPE, AlbumMediaType.PUBLIC_PHOTOS.value)),
            data.getBoolean(KEY_PROFILE, false)
        )
    }
}
