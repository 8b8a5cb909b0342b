/*
 * Holds a user's profile fields and lets Android pass them between components through a Parcel.
 * writeToParcel and the Parcel constructor must agree field by field: two strings, then birthday,
 * city and gender each behind an int flag, then picture. Nested Birthday and City objects write
 * themselves into the same parcel, and their CREATORs read them back at the matching position. The
 * framework looks up the CREATOR companions to rebuild instances.
 */
package it.dorrozo.dating.model

import android.os.Parcel
import android.os.Parcelable

data class FbUserData (
    val facebookId: String,
    val email: String?,
    val birthday: Birthday?,
    val city: City?,
    val gender: Int?,
    val picture: String?,
) : Parcelable{
    /**
     * Reads in exactly the order writeToParcel wrote. A zero flag means no value follows, so a
     * city flag of 0 makes the next read the gender flag. A null id string makes !! throw.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString(),
        parcel.readInt().let { if (it != 0) Birthday.CREATOR.createFromParcel(parcel) else null },
        parcel.readInt().let { if (it != 0) City.CREATOR.createFromParcel(parcel) else null },
        parcel.readInt().let { if (it != 0) parcel.readInt() else null },
        parcel.readString()
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(facebookId)
        parcel.writeString(email)
        // nullable values are preceded by a presence flag (1 = present, 0 = null)
        birthday.also {
            if (it != null) {
                parcel.writeInt(1)
                it.writeToParcel(parcel, 0)
            }
            else
                parcel.writeInt(0)
        }
        city.also {
            if (it != null) {
                parcel.writeInt(1)
                it.writeToParcel(parcel, 0)
            }
            else
                parcel.writeInt(0)
        }
        // A present gender takes two ints, the flag and then the value, while null takes one, so a
        // gender of 0 is still told apart from null.
        gender.also {
            if (it != null) {
                parcel.writeInt(1)
                parcel.writeInt(it)
            }
            else
                parcel.writeInt(0)
        }
        parcel.writeString(picture)
    }

    /**
     * Returning zero declares that the parcel holds no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    class FbUserDataCreator : Parcelable.Creator<FbUserData> {
        override fun createFromParcel(parcel: Parcel): FbUserData {
            return FbUserData(parcel)
        }

        override fun newArray(size: Int): Array<FbUserData?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * Holds three strings. toString joins them with dashes, so year "a", month "b" and day "c"
     * give "a-b-c".
     */
    class Birthday(val year: String, val month: String, val day: String) : Parcelable{
        override fun toString(): String {
            return "$year-$month-$day"
        }

        override fun describeContents(): Int = 0

        /**
         * The write order is year, month, day, which BirthdayCreator relies on when reading.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(year)
            dest.writeString(month)
            dest.writeString(day)
        }

        class BirthdayCreator : Parcelable.Creator<Birthday> {
            /**
             * Reads the three strings in write order. Any null among them makes !! throw.
             */
            override fun createFromParcel(source: Parcel?): Birthday {
                return Birthday(
                    source?.readString()!!,
                    source.readString()!!,
                    source.readString()!!
                )
            }

            override fun newArray(size: Int): Array<Birthday?> {
                return arrayOfNulls(size)
            }

        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<Birthday> = BirthdayCreator()
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<FbUserData> = FbUserDataCreator()
    }
}
