/*
 * Pairs each album media kind with its icon, title string and integer code, and turns codes or
 * list positions back into constants.
 */
package it.dorrozo.dating.model.typedef

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.selneria.app.R

enum class AlbumMediaType(@DrawableRes val iconRes: Int, @StringRes val titleRes: Int, val value: Int) {
    PUBLIC_PHOTOS(R.drawable.ic_add_photo_24dp, R.string.album_public_photos, 0),
    PRIVATE_PHOTOS(R.drawable.ic_add_private_photo_24dp, R.string.album_private_photos, 1);

    companion object {
        fun of(value: Int): AlbumMediaType = fromValue(value)
        /**
         * Throws IllegalArgumentException when no constant has this code, for example 2.
         */
        fun fromValue(value: Int): AlbumMediaType = requireNotNull(AlbumMediaType.values().find { it.value == value })
        /**
         * Indexes in declaration order, so 0 gives PUBLIC_PHOTOS and 1 gives PRIVATE_PHOTOS; any
         * other position throws.
         */
        fun fromPosition(position: Int) = values()[position]
        fun isValid(value: Int) = value == PUBLIC_PHOTOS.value || value == PRIVATE_PHOTOS.value
    }
}
