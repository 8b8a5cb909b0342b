/*
 * Holds one chat with its partner, unread count, optional last message and modification time, and
 * moves it through a Parcel or into the ChatEntity form. writeToParcel and CREATOR must keep the
 * same field order, and DIFF_CALLBACK lets list adapters find changed rows.
 */
package it.dorrozo.dating.model

import android.os.Parcel
import android.os.Parcelable
import androidx.recyclerview.widget.DiffUtil
import com.google.gson.annotations.SerializedName

/**
 * lastMessage is nullable and is not carried into ChatEntity by toDbChat, so a stored chat keeps
 * only id, user, newMessages and lastModified.
 */
data class Chat(
    var id: Long,
    var user: User,
    @field:SerializedName("new_messages") var newMessages: Int,
    @field:SerializedName("last_message") var lastMessage: ChatMessage?,
    @field:SerializedName("last_modified") var lastModified: Long
) : Parcelable {

    /**
     * Converts this Chat into a ChatEntity, optionally overriding single properties
     */
    fun toDbChat(
        id: Long = this.id,
        user: User = this.user,
        newMessages: Int = this.newMessages,
        lastModified: Long = this.lastModified
    ) =
        ChatEntity(
            id,
            user,
            newMessages,
            lastModified
        )

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Chat> = object : Parcelable.Creator<Chat> {
            // user is read without a presence flag because it is never null here, while
            // lastMessage is preceded by an int that is 0 when it is absent.
            override fun createFromParcel(parcel: Parcel) = Chat(
                parcel.readLong(),
                User.CREATOR.createFromParcel(parcel),
                parcel.readInt(),
                if (parcel.readInt() != 0) ChatMessage.CREATOR.createFromParcel(parcel) else null,
                parcel.readLong()
            )

            override fun newArray(size: Int): Array<Chat?> {
                return arrayOfNulls(size)
            }
        }

        private val DIFF_CALLBACK = object : DiffUtil.ItemCallback<Chat>() {
            // Rows are matched by id, while contents use data-class equality over all five
            // properties.
            override fun areItemsTheSame(oldItem: Chat, newItem: Chat) = oldItem.id == newItem.id
            override fun areContentsTheSame(oldItem: Chat, newItem: Chat) = oldItem == newItem
        }

        fun getDiffCallback() = DIFF_CALLBACK
    }

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(id)
        user.writeToParcel(dest, 0)
        dest.writeInt(newMessages)
        lastMessage?.let {
            dest.writeInt(1)
            it.writeToParcel(dest, 0)
        } ?: dest.writeInt(0)
        dest.writeLong(lastModified)
    }
}
