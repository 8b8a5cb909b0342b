/*
 * Holds the signed-in user's profile, built by Gson from JSON where @SerializedName maps keys such
 * as "sub_end" onto these properties, and lets it travel between Android components as a
 * Parcelable. writeToParcel writes each field in a fixed order, and the nested City, Photo and
 * UserFilters write their own fields inline into the same parcel. SessionUserCreator reads
 * everything back in exactly that order, so any added, removed or reordered field must be changed
 * in both places.
 */
package it.dorrozo.dating.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class SessionUser(
    val id: Long,
    @SerializedName("name") val username: String,
    val gender: Int,
    val city: City,
    val photo: Photo,
    @SerializedName("status") val accountStatus: Int,
    val credits: Int,
    @SerializedName("has_photo") val hasPhoto: Boolean,
    @SerializedName("sub_end") val subEnd: Long,
    @SerializedName("sub_origin") val subOrigin: String?,
    @SerializedName("last_activity") val lastActivity: Long,
    @SerializedName("search_filters") val userFilters: UserFilters,
) : Parcelable {

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<SessionUser> = SessionUserCreator()
    }

    /**
     * Multiplies subEnd by 1000 in Long arithmetic, so 1_700_000 becomes 1_700_000_000.
     */
    val subEndMillis: Long
        get() = subEnd * 1000

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(id)
        dest.writeString(username)
        dest.writeInt(gender)
        city.writeToParcel(dest, 0)
        photo.writeToParcel(dest, 0)
        dest.writeInt(accountStatus)
        dest.writeInt(credits)
        // Parcel has no Boolean write here, so true becomes 1 and false becomes 0; reading treats
        // any nonzero value as true.
        dest.writeInt(if (hasPhoto) 1 else 0)
        dest.writeLong(subEnd)
        // subOrigin may be null; readString returns null for it on the way back.
        dest.writeString(subOrigin)
        dest.writeLong(lastActivity)
        userFilters.writeToParcel(dest, 0)
    }

    class SessionUserCreator : Parcelable.Creator<SessionUser> {
        override fun createFromParcel(source: Parcel): SessionUser {
            // Each read matches the write at the same position, and `!!` throws if a null string
            // is found where username is expected.
            return SessionUser(
                id = source.readLong(),
                username = source.readString()!!,
                gender = source.readInt(),
                city = City.CREATOR.createFromParcel(source),
                photo = Photo.CREATOR.createFromParcel(source),
                accountStatus = source.readInt(),
                credits = source.readInt(),
                hasPhoto = source.readInt() != 0,
                subEnd = source.readLong(),
                subOrigin = source.readString(),
                lastActivity = source.readLong(),
                userFilters = UserFilters.CREATOR.createFromParcel(source),
            )
        }

        /**
         * Returns an array of nulls of the requested size, which the caller fills.
         */
        override fun newArray(size: Int): Array<SessionUser?> {
            return arrayOfNulls(size)
        }
    }
}
