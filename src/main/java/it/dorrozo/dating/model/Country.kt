/*
 * Holds a country's id and title as mapped by Gson, and parcels them as a long followed by a
 * string. toString returns the title, so converting it to a string shows the name.
 */
package it.dorrozo.dating.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class Country(
    @SerializedName("country_id") val id: Long,
    @SerializedName("country_title") val name: String
) : Parcelable {

    companion object {
        @Suppress("ObjectPropertyName")
        @JvmField val CREATOR = CountryCreator()
    }

    override fun toString() = name

    override fun describeContents() = 0

    /**
     * The reads in createFromParcel follow this same order: the long first, then the string.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(id)
        dest.writeString(name)
    }

    class CountryCreator : Parcelable.Creator<Country> {
        override fun createFromParcel(source: Parcel) = Country(
            source.readLong(),
            source.readString()
        )

        override fun newArray(size: Int) = arrayOfNulls<Country>(size)
    }
}
