/*
 * Parcelable pair of a Uri and an album media type. writeToParcel writes the uri first and then
 * the type's enum name, and LocalPhotoCreator reads them back in that same order.
 */
package it.dorrozo.dating.media

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import it.dorrozo.dating.model.typedef.AlbumMediaType

data class LocalPhoto(
	val uri: Uri,
	val type: AlbumMediaType
) : Parcelable {

	companion object {

		@JvmField
		val CREATOR: Parcelable.Creator<LocalPhoto> = LocalPhotoCreator()
	}

	override fun describeContents() = 0

	override fun writeToParcel(parcel: Parcel, flags: Int) {
		parcel.writeParcelable(uri, flags)
		parcel.writeString(type.name)
	}

	class LocalPhotoCreator : Parcelable.Creator<LocalPhoto> {

		override fun createFromParcel(parcel: Parcel): LocalPhoto {
			// Both reads use !!, so a null value throws. valueOf also throws on a name that no
			// constant matches.
			return LocalPhoto(
				parcel.readParcelable(LocalPhoto::class.java.classLoader)!!,
				AlbumMediaType.valueOf(parcel.readString()!!)
			)
		}

		override fun newArray(size: Int) = arrayOfNulls<LocalPhoto>(size)
	}
}
