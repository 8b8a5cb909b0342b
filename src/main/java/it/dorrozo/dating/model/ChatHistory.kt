/*
 * Wraps a list of chat messages so the whole list can cross a Parcel as one value, written as a
 * count followed by each message in order.
 */
package it.dorrozo.dating.model

import android.os.Parcel
import android.os.Parcelable

data class ChatHistory(val messages: List<ChatMessage>) : Parcelable {

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ChatHistory> = object : Parcelable.Creator<ChatHistory> {
            override fun createFromParcel(parcel: Parcel): ChatHistory {
                // The element count precedes the messages
                val count = parcel.readInt()
                // The list is pre-sized to count, and with a count of 0 the loop does nothing, so
                // an empty history results.
                return ChatHistory(
                    ArrayList<ChatMessage>(count)
                        .apply {
                            repeat(count) {
                                add(ChatMessage.CREATOR.createFromParcel(parcel))
                            }
                        })
            }

            override fun newArray(size: Int): Array<ChatHistory?> {
                return arrayOfNulls(size)
            }
        }
    }

    override fun describeContents() = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        messages.let { messages ->
            parcel.writeInt(messages.size)
            messages.onEach { it.writeToParcel(parcel, 0) }
        }
    }
}
