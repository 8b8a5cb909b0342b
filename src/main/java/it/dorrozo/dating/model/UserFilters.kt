/*
 * Holds the search filters: a city, a distance, a gender, and an age range that defaults to 18–99
 * with location use on. It can turn them into a string map of request parameters or into a
 * UserSearchRequestFilters object, and it can also go through a Parcel. In the parcel, the
 * embedded City block comes first, followed by the filter ints.
 */
package it.dorrozo.dating.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class UserFilters(
    val city: City,
    val distance: Int,
    @SerializedName("gender") val searchGender: Int,
    @SerializedName("use_my_location") val useLocation: Boolean = true,
    @SerializedName("from_age") val fromAge: Int = 18,
    @SerializedName("to_age") val toAge: Int = 99
) : Parcelable {

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<UserFilters> = UserFiltersParcelCreator()
    }

    /**
     * Each value is stringified by a template. For example, useLocation true becomes "true" and
     * fromAge 18 becomes "18". The coordinates come from the city rather than from a field of this
     * class.
     */
    fun toMap() = mapOf(
        "lat" to "${city.lat}",
        "lon" to "${city.lon}",
        "distance" to "$distance",
        "use_my_location" to "$useLocation",
        "gender" to "$searchGender",
        "from_age" to "$fromAge",
        "to_age" to "$toAge"
    )

    fun toRequestFilters() = UserSearchRequestFilters(
        city.lat, city.lon, distance, searchGender, useLocation,
        fromAge, toAge
    )

    override fun describeContents() = 0
    override fun writeToParcel(dest: Parcel, flags: Int) {
        // The City block is written inline with no null marker, so reading must start with
        // City.CREATOR on the same parcel.
        city.writeToParcel(dest, 0)
        dest.writeInt(distance)
        dest.writeInt(searchGender)
        dest.writeInt(if (useLocation) 1 else 0)
        dest.writeInt(fromAge)
        dest.writeInt(toAge)
    }

    class UserFiltersParcelCreator : Parcelable.Creator<UserFilters> {
        /**
         * Reads the fields in write order: the city, then distance, gender, the location flag as
         * 1/0, and the two ages.
         */
        override fun createFromParcel(parcel: Parcel) = UserFilters(
            City.CREATOR.createFromParcel(parcel),
            parcel.readInt(),
            parcel.readInt(),
            parcel.readInt() != 0,
            parcel.readInt(),
            parcel.readInt()
        )

        override fun newArray(size: Int) = arrayOfNulls<UserFilters>(size)
    }
}
