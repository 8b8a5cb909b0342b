/*
 * Packs and unpacks the full-size photo screen's arguments to and from a Bundle. toBundle and
 * fromBundle must use the same four keys.
 */
package it.dorrozo.dating.view

import android.os.Bundle
import androidx.core.os.bundleOf
import androidx.navigation.NavArgs
import it.dorrozo.dating.model.Photo

/** The arguments of FullSizePhotoActivity: the photo, its shared-element name, whose it is. */
class FullSizePhotoArgs(
    val media: Photo,
    val transitionName: String,
    val isOwn: Boolean = false,
    val isPrivate: Boolean = false
) : NavArgs {

    fun toBundle() = bundleOf("media" to media, "transitionName" to transitionName, "isOwn" to isOwn, "isPrivate" to isPrivate)

    companion object {
        // A missing photo throws IllegalArgumentException. A missing transition name becomes
        // empty, and missing flags read as false.
        @JvmStatic
        fun fromBundle(bundle: Bundle) = FullSizePhotoArgs(
            requireNotNull(bundle.getParcelable("media")), bundle.getString("transitionName").orEmpty(),
            bundle.getBoolean("isOwn"), bundle.getBoolean("isPrivate")
        )
    }
}
