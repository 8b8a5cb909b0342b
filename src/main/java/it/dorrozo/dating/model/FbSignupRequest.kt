/*
 * Bundles sign-up form values into a Parcelable, with Gson names for fb_id, looking_for and
 * email_verified. It writes its twelve fields in declaration order. The creator reads them back in
 * that same order, so adding or reordering a field means changing both methods together.
 */
package it.dorrozo.dating.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class FbSignupRequest(
    val username: String,
    @SerializedName("fb_id") val fbId: String,
    val email: String,
    val gender: Int,
    val city: Long,
    val birthday: String,
    @SerializedName("looking_for") val lookingFor: Int,
    val newsletter: Boolean,
    @SerializedName("email_verified") val emailVerified: Boolean,
    val referrer: String?,
    val lang: String,
    val deviceId: String
) : Parcelable {

    companion object {
        @Suppress("ObjectPropertyName")
        @JvmField val CREATOR = FbSignupRequestCreator()
    }

    override fun describeContents() = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(username)
        parcel.writeString(fbId)
        parcel.writeString(email)
        parcel.writeInt(gender)
        parcel.writeLong(city)
        parcel.writeString(birthday)
        parcel.writeInt(lookingFor)
        // Booleans are stored as ints, 1 for true and 0 for false. The creator treats any non-zero
        // value as true.
        parcel.writeInt(if (newsletter) 1 else 0)
        parcel.writeInt(if (emailVerified) 1 else 0)
        // referrer is the only nullable field, and Parcel.writeString accepts null.
        parcel.writeString(referrer)
        parcel.writeString(lang)
        parcel.writeString(deviceId)
    }

    class FbSignupRequestCreator : Parcelable.Creator<FbSignupRequest> {
        /**
         * The read order is three strings, an int, a long, a string, an int, two boolean ints and
         * three strings, matching writeToParcel.
         */
        override fun createFromParcel(source: Parcel) = FbSignupRequest(
            source.readString(),
            source.readString(),
            source.readString(),
            source.readInt(),
            source.readLong(),
            source.readString(),
            source.readInt(),
            (source.readInt() != 0),
            (source.readInt() != 0),
            source.readString(),
            source.readString(),
            source.readString()
        )

        override fun newArray(size: Int) = arrayOfNulls<FbSignupRequest>(size)
    }
}
