/*
 * Holds the token, refresh token and hash, parsed by Gson, where "refresh_token" maps to
 * refreshToken. It also parcels them as three strings in declaration order, which the Parcel
 * constructor reads back.
 */
package it.dorrozo.dating.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class LoginResponse (
    val token: String,
    @SerializedName("refresh_token")
    val refreshToken: String,
    val hash: String
) : Parcelable {
    /**
     * Any null string makes !! throw.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!
    )

    override fun describeContents(): Int {
        return 0
    }

    /**
     * This order must match the constructor. Since all three fields are strings, swapping two
     * writes would silently swap their values on read.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(token)
        parcel.writeString(refreshToken)
        parcel.writeString(hash)
    }

    class LoginResponseCreator : Parcelable.Creator<LoginResponse> {
        override fun createFromParcel(parcel: Parcel): LoginResponse {
            return LoginResponse(parcel)
        }

        override fun newArray(size: Int): Array<LoginResponse?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<LoginResponse> = LoginResponseCreator()
    }
}
