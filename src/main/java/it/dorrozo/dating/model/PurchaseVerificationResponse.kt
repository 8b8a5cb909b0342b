/*
 * Holds the answer to a purchase verification: a result code plus the status, credits and
 * subscription end required by SubscriptionStatus, with subEnd filled from the JSON key "sub_end".
 * It parcels the four values in the fixed order result, status, credits, subEnd.
 */
package it.dorrozo.dating.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class PurchaseVerificationResponse(val result: Int,
                                        override val status: Int,
                                        override val credits: Int,
                                        @SerializedName("sub_end") override val subEnd: Long) : SubscriptionStatus, Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {

        writeInt(result)
        writeInt(status)
        writeInt(credits)
        writeLong(subEnd)

    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<PurchaseVerificationResponse> = object : Parcelable.Creator<PurchaseVerificationResponse> {

            override fun createFromParcel(source: Parcel): PurchaseVerificationResponse {
                // Reads the fields in write order. Reordering either side would shift every later
                // value into the wrong field.
                return PurchaseVerificationResponse(
                        source.readInt(),
                        source.readInt(),
                        source.readInt(),
                        source.readLong()
                )
            }

            override fun newArray(size: Int): Array<PurchaseVerificationResponse?> {
                return arrayOfNulls(size)
            }
        }
    }
}
