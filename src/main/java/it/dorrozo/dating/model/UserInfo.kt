/*
 * Holds a user's detailed profile: the values block, the public and private photo lists, a
 * private-access code and a favorite flag. In the parcel, the user id comes first, then the values
 * block. Each photo list follows, prefixed by its size, and the access code and favorite flag end
 * the layout. UserInfoParcelCreator consumes the parcel in exactly that order.
 */
package it.dorrozo.dating.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class UserInfo(
    @SerializedName("user_id") val userId: Long,
    val values: UserInfoValues,
    @SerializedName("public_pics") val publicPics: List<Photo>,
    @SerializedName("private_pics") val privatePics: List<Photo>,
    @SerializedName("private_access") val privateAccess: Int,
    val favorite: Boolean
) : Parcelable {

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<UserInfo> = UserInfoParcelCreator()
    }

    /**
     * Only code 2 grants access, so codes 0 or 1 both yield false.
     */
    val hasPrivateAccess: Boolean
        get() = privateAccess == 2

    override fun describeContents() = 0
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(userId)
        values.writeToParcel(dest, 0)
        // The size is written before the photos so the reader knows how many Photo blocks to
        // consume.
        dest.writeInt(publicPics.size)
        for (photo in publicPics) photo.writeToParcel(dest, 0)
        dest.writeInt(privatePics.size)
        for (photo in privatePics) photo.writeToParcel(dest, 0)
        dest.writeInt(privateAccess)
        dest.writeInt(if (favorite) 1 else 0)
    }

    class UserInfoParcelCreator : Parcelable.Creator<UserInfo> {
        override fun createFromParcel(parcel: Parcel): UserInfo {
            val userId = parcel.readLong()
            val values = UserInfoValues.CREATOR.createFromParcel(parcel)
            // The count serves as both the list capacity and the loop counter. A zero count yields
            // an empty list, and a negative count makes the ArrayList constructor throw.
            var count = parcel.readInt()
            val publicPics = ArrayList<Photo>(count)
            while (count != 0) {
                publicPics.add(Photo.CREATOR.createFromParcel(parcel))
                count--
            }
            // The count is reused for the private list, whose size was written right after the
            // last public photo.
            count = parcel.readInt()
            val privatePics = ArrayList<Photo>(count)
            while (count != 0) {
                privatePics.add(Photo.CREATOR.createFromParcel(parcel))
                count--
            }
            val privateAccess = parcel.readInt()
            // The favorite flag is decoded as true for any nonzero int.
            val favorite = parcel.readInt() != 0
            return UserInfo(userId, values, publicPics, privatePics, privateAccess, favorite)
        }

        override fun newArray(size: Int) = arrayOfNulls<UserInfo>(size)
    }
}
