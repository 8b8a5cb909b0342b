/*
 * Holds a photo with its thumbnail and original strings, and converts it to and from two forms: a
 * Parcel through writeToParcel and CREATOR, and WorkManager Data through toWorkData and
 * fromWorkData. DIFF_CALLBACK compares photos for list updates by id.
 */
package it.dorrozo.dating.model

import android.os.Parcel
import android.os.Parcelable
import androidx.recyclerview.widget.DiffUtil
import androidx.work.Data
import androidx.work.workDataOf

data class Photo(val id: Long,
                 val thumb: String,
                 val original: String,
                 val status: Int = 0) : Parcelable {

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Photo> = object : Parcelable.Creator<Photo> {
            // The read order id, thumb, original, status matches writeToParcel.
            override fun createFromParcel(source: Parcel): Photo = Photo(source.readLong(), source.readString()!!, source.readString()!!, source.readInt())
            override fun newArray(size: Int): Array<Photo?> = arrayOfNulls(size)
        }

        /**
         * The keys must match toWorkData. A missing id or status becomes 0, but a missing thumb or
         * original throws through !!.
         */
        fun fromWorkData(data: Data) =
            Photo(data.getLong("id", 0), data.getString("thumb")!!, data.getString("original")!!, data.getInt("status", 0))

        val DIFF_CALLBACK = object : DiffUtil.ItemCallback<Photo>() {
            override fun areContentsTheSame(oldItem: Photo, newItem: Photo): Boolean = oldItem == newItem
            // Items are matched by id only, and contents by full equality.
            override fun areItemsTheSame(oldItem: Photo, newItem: Photo): Boolean = oldItem.id == newItem.id
        }
    }

    /** The photo as a work's output Data ([fromWorkData] reads it back). */
    fun toWorkData() = workDataOf("id" to id, "thumb" to thumb, "original" to original, "status" to status)

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        with(dest) {
            writeLong(id)
            writeString(thumb)
            writeString(original)
            writeInt(status)
        }
    }
}
