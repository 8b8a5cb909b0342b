/*
 * Gathers the sign-up form data in one object that Gson serialises and that can be passed through
 * a Parcel. @SerializedName renames only lookingFor and emailVerified; the other JSON keys match
 * the property names. The writing and reading order must stay identical, because the parcel stores
 * bare values with no keys.
 */
package it.dorrozo.dating.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class SignupRequest(
    val username: String,
    val password: String,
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
        @JvmField
        val CREATOR: Parcelable.Creator<SignupRequest> = SignupRequestCreator()
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Writes the twelve fields in declaration order; SignupRequestCreator reads them back in the
     * same sequence.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(username)
        dest.writeString(password)
        dest.writeString(email)
        dest.writeInt(gender)
        dest.writeLong(city)
        dest.writeString(birthday)
        dest.writeInt(lookingFor)
        // newsletter and emailVerified are each written as an Int, 1 or 0.
        dest.writeInt(if (newsletter) 1 else 0)
        dest.writeInt(if (emailVerified) 1 else 0)
        // referrer is the only nullable field and may be written as null.
        dest.writeString(referrer)
        dest.writeString(lang)
        dest.writeString(deviceId)
    }

    class SignupRequestCreator : Parcelable.Creator<SignupRequest> {
        override fun createFromParcel(source: Parcel): SignupRequest {
            // Every string except referrer is asserted non-null, so a parcel holding null for one
            // of them throws on reading.
            return SignupRequest(
                username = source.readString()!!,
                password = source.readString()!!,
                email = source.readString()!!,
                gender = source.readInt(),
                city = source.readLong(),
                birthday = source.readString()!!,
                lookingFor = source.readInt(),
                newsletter = source.readInt() != 0,
                emailVerified = source.readInt() != 0,
                referrer = source.readString(),
                lang = source.readString()!!,
                deviceId = source.readString()!!
            )
        }
        override fun newArray(size: Int): Array<SignupRequest?> {
            return arrayOfNulls(size)
        }
    }
}
