/*
 * Holds the current user's profile, including public and private photo lists. It can be read from
 * JSON by Gson and passed through a Parcel. writeToParcel lays out username, birthday, a flagged
 * optional city, email, the nested values object, then the two lists. MyInfoCreator reads that
 * same sequence, delegating nested types to their own CREATORs. Username, birthday, city and email
 * are vars, while values and both lists stay fixed once built.
 */
package it.dorrozo.dating.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class MyInfo (
    var username: String,
    var birthday: String,
    var city: City?,
    var email: String,
    val values: UserInfoValues,
    @SerializedName("public_pics")
    val publicPics: List<Photo>,
    @SerializedName("private_pics")
    val privatePics: List<Photo>
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(username)
        dest.writeString(birthday)
        // Only city is nullable, so only it gets a presence flag. The other nested objects are
        // written unconditionally.
        city.also {
            if(it != null) {
                dest.writeInt(1)
                it.writeToParcel(dest, 0)
            }
            else
                dest.writeInt(0)
        }
        dest.writeString(email)
        // values has no flag, so UserInfoValues' creator must read exactly what this writes, or
        // every later read shifts.
        values.writeToParcel(dest, 0)
        // lists are written as their size followed by the items
        dest.writeInt(publicPics.size)
        publicPics.forEach { it.writeToParcel(dest, 0) }
        dest.writeInt(privatePics.size)
        privatePics.forEach { it.writeToParcel(dest, 0) }
    }

    class MyInfoCreator : Parcelable.Creator<MyInfo> {
        /**
         * Mirrors writeToParcel step for step. A null string in the parcel makes !! throw.
         */
        override fun createFromParcel(source: Parcel?): MyInfo {
            var username = source?.readString()!!
            var birthday = source.readString()!!
            var city = if(source.readInt() != 0) City.CREATOR.createFromParcel(source) else null
            var email = source.readString()!!
            var values = UserInfoValues.CREATOR.createFromParcel(source)
            var publicPicsSize = source.readInt()
            var publicPics = ArrayList<Photo>(publicPicsSize).apply {
                // The downTo loop runs size times: a size of 3 reads three photos, and a size of 0
                // reads none and leaves an empty list.
                for(i in publicPicsSize downTo 1) add(Photo.CREATOR.createFromParcel(source))
            }
            var privatePicsSize = source.readInt()
            var privatePics = ArrayList<Photo>(privatePicsSize).apply {
                for(i in privatePicsSize downTo 1) add(Photo.CREATOR.createFromParcel(source))
            }
            return MyInfo(username, birthday, city, email, values, publicPics, privatePics)
        }

        /**
         * Returns an all-null array of the requested size.
         */
        override fun newArray(size: Int): Array<MyInfo?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<MyInfo> = MyInfoCreator()
    }
}
