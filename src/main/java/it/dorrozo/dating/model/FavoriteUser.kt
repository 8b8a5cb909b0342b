/*
 * Wraps a User with a remote flag and parcels it by using User's own parcel format, then adding
 * the flag as an int.
 */
package it.dorrozo.dating.model

import android.os.Parcel
import android.os.Parcelable

data class FavoriteUser(
    val user: User,
    val remote: Boolean
) : Parcelable {

    companion object {
        @Suppress("ObjectPropertyName")
        @JvmField val CREATOR = FavoriteUserCreator()
    }

    override fun describeContents() = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // The User's data comes first, so the creator must read it through User.CREATOR before it
        // reads the flag int.
        user.writeToParcel(parcel, 0)
        parcel.writeInt(if (remote) 1 else 0)
    }

    class FavoriteUserCreator : Parcelable.Creator<FavoriteUser> {
        override fun createFromParcel(source: Parcel) =
            FavoriteUser(User.CREATOR.createFromParcel(source), (source.readInt() != 0))

        override fun newArray(size: Int) = arrayOfNulls<FavoriteUser>(size)
    }
}
