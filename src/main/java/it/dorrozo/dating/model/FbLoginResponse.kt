/*
 * Models the Gson-mapped reply to a token login, where loginResponse and userData may each be
 * missing. Parceling stores booleans as ints. It also puts a presence int before each nullable
 * nested object, so the creator can tell whether to read that object's data at all.
 */
package it.dorrozo.dating.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class FbLoginResponse(
    @SerializedName("new_user") val isNewUser: Boolean,
    @SerializedName("login_response") val loginResponse: LoginResponse?,
    @SerializedName("user_data") val userData: FbUserData?,
    @SerializedName("email_verified") val emailVerified: Boolean
) : Parcelable {

    companion object {
        @Suppress("ObjectPropertyName")
        @JvmField val CREATOR = FbLoginResponseCreator()
    }

    override fun describeContents() = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(if (isNewUser) 1 else 0)
        // Writing 0 or 1 before the nested object lets the reader skip it when it is null. For
        // example, a null loginResponse writes a single 0, so the next int read is userData's
        // marker.
        when (loginResponse) {
            null -> parcel.writeInt(0)
            else -> {
                parcel.writeInt(1)
                loginResponse.writeToParcel(parcel, 0)
            }
        }
        when (userData) {
            null -> parcel.writeInt(0)
            else -> {
                parcel.writeInt(1)
                userData.writeToParcel(parcel, 0)
            }
        }
        parcel.writeInt(if (emailVerified) 1 else 0)
    }

    class FbLoginResponseCreator : Parcelable.Creator<FbLoginResponse> {
        override fun createFromParcel(source: Parcel): FbLoginResponse {
            return FbLoginResponse(
                (source.readInt() != 0),
                when (source.readInt()) {
                    0 -> null
                    else -> LoginResponse.CREATOR.createFromParcel(source)
                },
                when (source.readInt()) {
                    0 -> null
                    else -> FbUserData.CREATOR.createFromParcel(source)
                },
                (source.readInt() != 0)
            )
        }

        override fun newArray(size: Int) = arrayOfNulls<FbLoginResponse>(size)
    }
}
