/*
 * Holds the old and new password for a password change, writable to a Parcel as two strings in
 * that order.
 */
package it.dorrozo.dating.model

import android.os.Parcel
import android.os.Parcelable

data class UpdatePasswordRequest(
    val oldPassword: String,
    val newPassword: String
) : Parcelable {
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<UpdatePasswordRequest> = UpdatePasswordRequestCreator()
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(oldPassword)
        dest.writeString(newPassword)
    }

    class UpdatePasswordRequestCreator : Parcelable.Creator<UpdatePasswordRequest> {
        override fun createFromParcel(source: Parcel): UpdatePasswordRequest {
            // Kotlin evaluates arguments left to right, so the first string read becomes
            // oldPassword. A null in either slot throws.
            return UpdatePasswordRequest(source.readString()!!, source.readString()!!)
        }

        override fun newArray(size: Int): Array<UpdatePasswordRequest?> {
            return arrayOfNulls(size)
        }
    }
}
