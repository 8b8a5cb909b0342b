/*
 * Holds search criteria: a coordinate, a distance, a gender code, whether to use the device
 * location, and an age range. The flag defaults to true, and the ages default to 18 and 99. Some
 * JSON keys differ from the property names through SerializedName. writeToParcel writes seven
 * values in a fixed order, which createFromParcel mirrors field by field.
 */
package it.dorrozo.dating.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class UserSearchRequestFilters(
        val lat: Double,
        val lon: Double,
        val distance: Int,
        @SerializedName("gender")
        val searchGender: Int,
        @SerializedName("use_my_location")
        val useLocation: Boolean = true,
        @SerializedName("from_age")
        val fromAge: Int = 18,
        @SerializedName("to_age")
        val toAge: Int = 99
) : Parcelable {
    companion object {
        @JvmField
        val CREATOR = UserSearchRequestFiltersCreator()
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeDouble(lat)
        parcel.writeDouble(lon)
        parcel.writeInt(distance)
        parcel.writeInt(searchGender)
        // Parcel has no boolean write here, so true becomes 1 and false becomes 0; on reading, any
        // nonzero int counts as true.
        parcel.writeInt(if(useLocation) 1 else 0)
        parcel.writeInt(fromAge)
        parcel.writeInt(toAge)
    }

    class UserSearchRequestFiltersCreator : Parcelable.Creator<UserSearchRequestFilters> {
        override fun createFromParcel(parcel: Parcel): UserSearchRequestFilters {
            // Named arguments are evaluated in the order written, so the reads happen in this
            // listed order, which must match writeToParcel; the defaults never apply here because
            // every field is read.
            return UserSearchRequestFilters(
                    lat = parcel.readDouble(),
                    lon = parcel.readDouble(),
                    distance = parcel.readInt(),
                    searchGender = parcel.readInt(),
                    useLocation = (parcel.readInt()!=0),
                    fromAge = parcel.readInt(),
                    toAge = parcel.readInt()
            )
        }

        override fun newArray(size: Int): Array<UserSearchRequestFilters?> {
            return arrayOfNulls(size)
        }
    }
}
