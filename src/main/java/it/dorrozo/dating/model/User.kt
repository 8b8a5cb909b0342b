/*
 * Holds one user's profile as decoded from JSON, where Gson maps the short keys such as "pic" and
 * "match" onto the longer property names. It also tells a RecyclerView diff whether two entries
 * are the same user and whether the row needs redrawing. It can be flattened into an Android
 * Parcel and rebuilt from one. writeToParcel and UserParcelCreator must use the same field order
 * and types, and booleans travel as ints.
 */
package it.dorrozo.dating.model

import android.os.Parcel
import android.os.Parcelable
import androidx.recyclerview.widget.DiffUtil
import com.google.gson.annotations.SerializedName

data class User(
    val id: Long,
    @SerializedName("name") val username: String,
    val age: Int,
    val gender: Int,
    val distance: Double,
    @SerializedName("pic") val picFullSize: String,
    @SerializedName("thumb") val picThumb: String,
    @SerializedName("online") val isOnline: Boolean,
    @SerializedName("liked") var isLiked: Boolean,
    @SerializedName("match") val isMatch: Boolean,
    @SerializedName("blocked") val isBlocked: Boolean,
    @SerializedName("enabled") val isEnabled: Boolean,
    @SerializedName("account_status") val accountStatus: Int
) : Parcelable {

    companion object {
        val DIFF_CALLBACK = object : DiffUtil.ItemCallback<User>() {

            // Rows are matched by id alone, so a user whose other fields changed keeps its row and
            // only gets rebound.
            override fun areItemsTheSame(oldItem: User, newItem: User) = oldItem.id == newItem.id
            // Data-class equality compares all constructor fields, including the mutable isLiked.
            override fun areContentsTheSame(oldItem: User, newItem: User) = oldItem == newItem
        }

        @JvmField
        val CREATOR: Parcelable.Creator<User> = UserParcelCreator()
    }

    override fun describeContents() = 0
    /**
     * The write order here is the read order in createFromParcel, so a change to one must be made
     * in both.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeLong(id)
        out.writeString(username)
        out.writeInt(age)
        out.writeInt(gender)
        out.writeDouble(distance)
        out.writeString(picFullSize)
        out.writeString(picThumb)
        out.writeInt(if (isOnline) 1 else 0)
        out.writeInt(if (isLiked) 1 else 0)
        out.writeInt(if (isMatch) 1 else 0)
        out.writeInt(if (isBlocked) 1 else 0)
        out.writeInt(if (isEnabled) 1 else 0)
        out.writeInt(accountStatus)
    }

    class UserParcelCreator : Parcelable.Creator<User> {
        /**
         * The non-null assertions hold because the three string properties are non-null when
         * written.
         */
        override fun createFromParcel(parcel: Parcel) = User(
            parcel.readLong(),
            parcel.readString()!!,
            parcel.readInt(),
            parcel.readInt(),
            parcel.readDouble(),
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readInt() != 0,
            parcel.readInt() != 0,
            parcel.readInt() != 0,
            parcel.readInt() != 0,
            parcel.readInt() != 0,
            parcel.readInt()
        )

        override fun newArray(size: Int) = arrayOfNulls<User>(size)
    }
}
