/*
 * Holds a user's profile details, a free-text description plus integer codes, with Gson
 * annotations mapping some properties to different JSON keys. It is a Parcelable, so it can pass
 * between Android components: writeToParcel and the creator must handle the fields in the same
 * order, because a Parcel is read back in sequence without field names.
 */
package it.dorrozo.dating.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class UserInfoValues(
        @SerializedName("about_me")
        var aboutMe: String= "",
        @SerializedName("looking_for")
        var lookingFor: Int=0,
        var height: Int=0,
        var weight: Int=0,
        var body: Int=0,
        var hair: Int=0,
        @SerializedName("eye")
        var eyes: Int=0,
        var education: Int=0

) : Parcelable {
    companion object {
        @JvmField
        val CREATOR = UserInfoValuesCreator()
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(aboutMe)
        parcel.writeInt(lookingFor)
        parcel.writeInt(height)
        parcel.writeInt(weight)
        parcel.writeInt(body)
        parcel.writeInt(hair)
        parcel.writeInt(eyes)
        parcel.writeInt(education)
    }

    class UserInfoValuesCreator : Parcelable.Creator<UserInfoValues> {
        override fun createFromParcel(parcel: Parcel): UserInfoValues {
            // Arguments are positional and must follow constructor order, which matches the write
            // order: aboutMe first, then seven ints ending with education.
            return UserInfoValues(parcel.readString(),parcel.readInt(),parcel.readInt(),parcel.readInt(),parcel.readInt(),parcel.readInt(),parcel.readInt(),parcel.readInt())
        }

        override fun newArray(size: Int): Array<UserInfoValues?> {
            return arrayOfNulls(size)
        }
    }
}
