/*
 * Room table row for a chat that can also be passed through a Parcel. Only id and lastModified are
 * columns; user and newMessages are marked @Ignore, so they live in memory only and come back as
 * null and 0 after a database read.
 */
package it.dorrozo.dating.model

import android.os.Parcel
import android.os.Parcelable
import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey
import com.google.gson.annotations.SerializedName

@Entity(tableName = ChatEntity.TABLE_NAME)
data class ChatEntity(
    @PrimaryKey var id: Long = 0,
    @Ignore var user: User? = null,
    @Ignore @field:SerializedName("new_messages") var newMessages: Int = 0,
    @field:SerializedName("last_modified") var lastModified: Long = 0
) : Parcelable {

    companion object {
        @Ignore
        const val TABLE_NAME = "Chat"
        @Ignore
        @JvmField
        val CREATOR: Parcelable.Creator<ChatEntity> = object : Parcelable.Creator<ChatEntity> {
            override fun createFromParcel(parcel: Parcel) = ChatEntity(
                parcel.readLong(),
                if (parcel.readInt() != 0) User.CREATOR.createFromParcel(parcel) else null,
                parcel.readInt(),
                parcel.readLong()
            )

            override fun newArray(size: Int): Array<ChatEntity?> {
                return arrayOfNulls(size)
            }
        }
    }

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(id)
        user?.let {
            dest.writeInt(1)
            it.writeToParcel(dest, 0)
        } ?: dest.writeInt(0)
        dest.writeInt(newMessages)
        dest.writeLong(lastModified)
    }
}
