/*
 * Models a state within a country, with JSON keys state_id, country_id and state_title, and
 * supports parcelling. toString returns only the title, so code that turns a State into text shows
 * its name.
 */
package it.dorrozo.dating.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class State(
    @SerializedName("state_id") val id: Long,
    @SerializedName("country_id") val countryId: Long,
    @SerializedName("state_title") val name: String
) : Parcelable {
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<State> = StateCreator()
    }

    override fun toString(): String {
        return name
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(id)
        dest.writeLong(countryId)
        dest.writeString(name)
    }

    class StateCreator : Parcelable.Creator<State> {
        /**
         * The arguments are positional: the first Long read is id and the second is countryId.
         * Because both are Longs, swapping the write order would silently swap their values.
         */
        override fun createFromParcel(source: Parcel): State {
            return State(
                source.readLong(),
                source.readLong(),
                source.readString()!!,
            )
        }

        override fun newArray(size: Int): Array<State?> {
            return arrayOfNulls(size)
        }
    }
}
