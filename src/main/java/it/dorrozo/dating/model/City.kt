/*
 * Holds a city record that Gson fills from JSON keys such as city_id and city_title, and makes it
 * a Parcelable so it can be passed through Android parcels. A city can also be built from a device
 * Location, using sentinel ids that isFromLocation detects. Parceling writes the six fields in one
 * fixed order and reads them back in that same order.
 */
package it.dorrozo.dating.model

import android.content.Context
import android.location.Location
import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import com.selneria.app.R

data class City(
    @SerializedName("city_id") val id: Long,
    @SerializedName("state_id") val stateId: Long,
    @SerializedName("country_id") val countryId: Long,
    @SerializedName("city_title") val name: String,
    @SerializedName("lat") val lat: Double,
    @SerializedName("lon") val lon: Double
) : Parcelable {

    // Cities built from the device location carry Long.MIN_VALUE in every id
    val isFromLocation get() = (id == Long.MIN_VALUE) && (stateId == Long.MIN_VALUE) && (countryId == Long.MIN_VALUE)

    companion object {
        @Suppress("ObjectPropertyName")
        @JvmField val CREATOR = CityCreator()

        // All three ids are set to Long.MIN_VALUE, so isFromLocation returns true for the result.
        // The name comes from a string resource and the coordinates come from the location fix.
        fun createFromLocation(context: Context, lastLocation: Location) =
            City(Long.MIN_VALUE, Long.MIN_VALUE, Long.MIN_VALUE, context.getString(R.string.radar_city_name_around_me), lastLocation.latitude, lastLocation.longitude)
    }

    override fun toString() = name

    override fun describeContents() = 0

    /**
     * These writes must stay in the same order as the reads in createFromParcel, or the fields
     * will come back mixed up.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(id)
        dest.writeLong(stateId)
        dest.writeLong(countryId)
        dest.writeString(name)
        dest.writeDouble(lat)
        dest.writeDouble(lon)
    }

    class CityCreator : Parcelable.Creator<City> {
        override fun createFromParcel(source: Parcel) = City(
            source.readLong(),
            source.readLong(),
            source.readLong(),
            source.readString(),
            source.readDouble(),
            source.readDouble()
        )

        override fun newArray(size: Int) = arrayOfNulls<City?>(size)
    }
}
