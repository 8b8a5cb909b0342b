/*
 * Carries the fields for updating the user's own profile: username, birthday, a City and a
 * UserInfoValues. There are no @SerializedName annotations, so Gson uses the property names as
 * keys. The nested objects write themselves into the same parcel, and reading depends on each
 * nested creator consuming exactly what its writeToParcel produced.
 */
package it.dorrozo.dating.model

import android.os.Parcel
import android.os.Parcelable

data class UpdateMyInfoRequest(
    val username: String,
    val birthday: String,
    val city: City,
    val values: UserInfoValues
) : Parcelable {
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<UpdateMyInfoRequest> = UpdateMyInfoRequestCreator()
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(username)
        dest.writeString(birthday)
        // City comes after the two strings and before values, and the creator reads them in that
        // same order.
        city.writeToParcel(dest, 0)
        values.writeToParcel(dest, 0)
    }

    class UpdateMyInfoRequestCreator : Parcelable.Creator<UpdateMyInfoRequest> {
        override fun createFromParcel(source: Parcel): UpdateMyInfoRequest {
            // If username or birthday was written as null, `!!` throws here.
            return UpdateMyInfoRequest(
                username = source.readString()!!,
                birthday = source.readString()!!,
                city = City.CREATOR.createFromParcel(source),
                values = UserInfoValues.CREATOR.createFromParcel(source)
            )
        }
        override fun newArray(size: Int): Array<UpdateMyInfoRequest?> {
            return arrayOfNulls(size)
        }
    }
}
