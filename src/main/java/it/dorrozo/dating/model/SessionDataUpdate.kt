/*
 * Carries updated status, credits and subscription end as a SubscriptionStatus, with subEnd filled
 * from JSON "sub_end". It parcels the three values in declaration order.
 */
package it.dorrozo.dating.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class SessionDataUpdate(override val status: Int,
                             override val credits: Int,
                             @SerializedName("sub_end") override val subEnd: Long) : SubscriptionStatus, Parcelable {

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeInt(status)
        writeInt(credits)
        writeLong(subEnd)
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<SessionDataUpdate> = object : Parcelable.Creator<SessionDataUpdate> {

            override fun createFromParcel(source: Parcel): SessionDataUpdate {
                // The two ints and the long are read in the order writeToParcel wrote them.
                return SessionDataUpdate(
                        source.readInt(),
                        source.readInt(),
                        source.readLong()
                )
            }

            override fun newArray(size: Int): Array<SessionDataUpdate?> {
                return arrayOfNulls(size)
            }
        }
    }
}
