/*
 * Carries a token and a device id as a Parcelable, written and read as two strings in the same
 * order.
 */
package it.dorrozo.dating.model

import android.os.Parcel
import android.os.Parcelable

data class FbLoginRequest(
    val token: String,
    val deviceId: String
) : Parcelable {

    companion object {
        @Suppress("ObjectPropertyName")
        @JvmField val CREATOR = FbLoginRequestCreator()
    }

    override fun describeContents() = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(token)
        parcel.writeString(deviceId)
    }

    class FbLoginRequestCreator : Parcelable.Creator<FbLoginRequest> {
        /**
         * Reads the token and then the deviceId, matching writeToParcel. Swapping the order would
         * silently exchange the two values.
         */
        override fun createFromParcel(source: Parcel) =
                FbLoginRequest(source.readString(), source.readString())

        override fun newArray(size: Int) = arrayOfNulls<FbLoginRequest>(size)
    }
}
