/*
 * Carries a login, a password and a device identifier, both as a Gson body and as a Parcelable.
 * SerializedName sends login and password under the keys shown. The parcel holds three strings in
 * constructor order, read back in that order.
 */
package it.dorrozo.dating.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class LoginRequest (
    @SerializedName("_username")
    val login: String,
    @SerializedName("_password")
    val password: String,
    val deviceId: String
) : Parcelable {
    /**
     * Each string must be non-null, or !! throws a NullPointerException.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(login)
        parcel.writeString(password)
        parcel.writeString(deviceId)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Found by the framework through CREATOR. newArray returns an array of nulls for typed array
     * reads.
     */
    class LoginRequestCreator : Parcelable.Creator<LoginRequest> {
        override fun createFromParcel(parcel: Parcel): LoginRequest {
            return LoginRequest(parcel)
        }

        override fun newArray(size: Int): Array<LoginRequest?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<LoginRequest> = LoginRequestCreator()
    }
}
