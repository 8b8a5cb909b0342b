/*
 * Models one chat message for JSON, Parcel and list-diffing use, and tracks its sending state
 * through serverId. A null serverId means the message is still being delivered, a positive one
 * means it was delivered, and a negative one marks it for resending. setPendingDelivery and
 * setNeedsRedelivery move between these states, and the delivered, delivering and needsRedelivery
 * getters read them back.
 */
package it.dorrozo.dating.model

import android.os.Parcel
import android.os.Parcelable
import androidx.recyclerview.widget.DiffUtil
import com.google.gson.annotations.SerializedName

data class ChatMessage(
    var id: Long = 0,
    @field:SerializedName("message_id") var serverId: Long? = null,
    @field:SerializedName("chat_id") var chatId: Long = 0,
    @field:SerializedName("user_id") var userId: Long = 0,
    var message: String = "",
    var type: String = "text",
    @field:SerializedName("time") var timeSeconds: Long = Long.MAX_VALUE,
    @field:SerializedName("has_stopwords") var hasStopwords: Boolean = false,
    @field:SerializedName("is_new") var isNew: Boolean = true,
    var tag: String? = null
) : Parcelable {

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ChatMessage> = object : Parcelable.Creator<ChatMessage> {
            // Reads fields in writeToParcel's order: serverId is preceded by a 1/0 flag, booleans
            // arrive as ints, and message and type are asserted non-null because they are always
            // written from non-null strings.
            override fun createFromParcel(parcel: Parcel) = ChatMessage(
                parcel.readLong(),
                if (parcel.readInt() != 0) parcel.readLong() else null,
                parcel.readLong(),
                parcel.readLong(),
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readLong(),
                parcel.readInt() != 0,
                parcel.readInt() != 0,
                parcel.readString()
            )

            override fun newArray(size: Int): Array<ChatMessage?> {
                return arrayOfNulls(size)
            }
        }

        /**
         * Contents ignore id, chatId and tag, so changes to those three alone do not count as a
         * content change.
         */
        private val DIFF_CALLBACK = object : DiffUtil.ItemCallback<ChatMessage>() {
            override fun areContentsTheSame(oldItem: ChatMessage, newItem: ChatMessage) =
                oldItem.serverId == newItem.serverId &&
                        oldItem.userId == newItem.userId &&
                        oldItem.type == newItem.type &&
                        oldItem.message == newItem.message &&
                        oldItem.timeSeconds == newItem.timeSeconds &&
                        oldItem.hasStopwords == newItem.hasStopwords &&
                        oldItem.isNew == newItem.isNew

            // Rows match when serverIds are equal and set (not null or 0), or when tags are equal
            // and set.
            override fun areItemsTheSame(oldItem: ChatMessage, newItem: ChatMessage) =
                (oldItem.serverId != 0L && oldItem.serverId != null && oldItem.serverId == newItem.serverId) || (oldItem.tag != null && oldItem.tag == newItem.tag)
        }

        const val SERVICE_PREMIUM = "upgrade-premium"
        const val SERVICE_NO_CREDITS = "out-of-credits"

        fun getDiffCallback() = DIFF_CALLBACK
    }

    val delivered: Boolean get() = serverId?.let { it > 0L } ?: false
    val delivering: Boolean get() = serverId == null

    fun setPendingDelivery() {
        serverId = null
    }

    fun setNeedsRedelivery() {
        // Negating the local id puts the value below zero. For example, id 42 gives serverId -42,
        // so needsRedelivery is true and delivered is false. With id 0 the result is 0, which
        // matches none of the three states.
        serverId = -id
    }

    val needsRedelivery: Boolean
        get() = serverId?.let {
            it < 0L
        } ?: false

    /**
     * Converts the seconds from JSON to milliseconds, so 1,600 seconds gives 1,600,000.
     */
    val timeMillis get() = timeSeconds * 1000L

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(id)
        serverId?.let {
            dest.writeInt(1)
            dest.writeLong(it)
        } ?: dest.writeInt(0)
        dest.writeLong(chatId)
        dest.writeLong(userId)
        dest.writeString(message)
        dest.writeString(type)
        dest.writeLong(timeSeconds)
        dest.writeInt(if (hasStopwords) 1 else 0)
        dest.writeInt(if (isNew) 1 else 0)
        dest.writeString(tag)
    }
}
