/*
 * Holds one notification record that Gson fills from JSON (with "time", "is_new" and "is_visible"
 * as the JSON keys) and that is passed between Android components as a Parcelable. DIFF_CALLBACK
 * lets RecyclerView diffing match items by id and rebind them when any field differs.
 * writeToParcel and CREATOR.createFromParcel must keep the same field order, because a Parcel is
 * read back in the order it was written.
 */
package it.dorrozo.dating.model

import android.os.Parcel
import android.os.Parcelable
import androidx.recyclerview.widget.DiffUtil
import com.google.gson.annotations.SerializedName

data class Notification(val id: Long = 0,
                        val type: String = "matches",
                        val user: User? = null,
                        @SerializedName("time") val timeSeconds: Long = 0,
                        @SerializedName("is_new") val isNew: Boolean = false,
                        @SerializedName("is_visible") val isVisible: Boolean = true,
                        val status: Int = 0) : Parcelable {

    /**
     * True only for status 1. Status 7 is checked separately by hasActionsNo, so a notification
     * with status 7 reports false here.
     */
    val hasActions get() = status == STATUS_INCOMING_PENDING

    val hasActionsNo get() = status == STATUS_INCOMING_PENDING_NO

    /**
     * Converts the server time from seconds to milliseconds, e.g. 90 seconds becomes 90000.
     */
    val timeMillis get() = timeSeconds * 1000

    companion object {

        const val TABLE_NAME = "Notification"

        const val STATUS_INCOMING_PENDING = 1
        const val STATUS_INCOMING_PENDING_NO = 7
        const val STATUS_INCOMING_ACCEPTED = 2
        const val STATUS_INCOMING_DENIED = 3
        const val STATUS_OUTGOING_PENDING = 4
        const val STATUS_OUTGOING_ACCEPTED = 5
        const val STATUS_OUTGOING_DENIED = 6

        val DIFF_CALLBACK = object : DiffUtil.ItemCallback<Notification>() {
            // Uses data-class equality, so a change in any field, including the nested user,
            // counts as changed content.
            override fun areContentsTheSame(oldItem: Notification, newItem: Notification): Boolean = oldItem == newItem
            // The id alone decides whether two entries are the same item.
            override fun areItemsTheSame(oldItem: Notification, newItem: Notification): Boolean = oldItem.id == newItem.id
        }

        @JvmField
        val CREATOR: Parcelable.Creator<Notification> = object : Parcelable.Creator<Notification> {
            // Reads in exactly the write order. The int before the user is the presence flag, and
            // only a nonzero flag reads a User; type must have been written non-null, or !!
            // throws.
            override fun createFromParcel(source: Parcel): Notification = Notification(
                    source.readLong(),
                    source.readString()!!,
                    source.readInt().takeIf { it != 0 }?.let { User.CREATOR.createFromParcel(source) },
                    source.readLong(),
                    source.readInt() != 0,
                    source.readInt() != 0,
                    source.readInt()
            )

            override fun newArray(size: Int): Array<Notification?> = arrayOfNulls(size)
        }
    }

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeLong(id)
        writeString(type)
        // A presence flag precedes the optional user
        user?.let {
            writeInt(1)
            it.writeToParcel(this, 0)
        } ?: writeInt(0)
        writeLong(timeSeconds)
        // Booleans are stored as 0 or 1 and read back as true for any nonzero value.
        writeInt((if (isNew) 1 else 0))
        writeInt((if (isVisible) 1 else 0))
        writeInt(status)
    }
}
