/*
 * Binds chat summaries into rows and passes taps and long presses to the two callbacks. The
 * long-press callback's return value decides whether the press counts as handled. The Listener
 * decides whether the last message is the signed-in user's, and ListAdapter diffs lists with
 * Chat's own callback.
 */
package it.dorrozo.dating.view.chat

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.selneria.app.R
import it.dorrozo.dating.media.ImageLoader
import it.dorrozo.dating.model.Chat
import it.dorrozo.dating.model.ChatMessage
import it.dorrozo.dating.util.ListScrollListener
import it.dorrozo.dating.util.inflate

/** The chat rows: the other user's picture and name, the last message and the count of new ones. */
class ChatListAdapter(
    private val listener: Listener,
    private val imageLoader: ImageLoader,
    private val onChatClick: (Chat) -> Unit,
    private val onChatLongClick: (Chat) -> Boolean
) : ListAdapter<Chat, ChatListAdapter.ChatHolder>(Chat.getDiffCallback()) {

    /** Tells the signed-in user's messages apart. */
    interface Listener {
        fun isMine(message: ChatMessage): Boolean
    }

    class ChatHolder(view: View) : RecyclerView.ViewHolder(view)

    /**
     * Each call registers one more observer; nothing in this adapter removes them.
     */
    fun addScrollListener(scrollListener: ListScrollListener) = registerAdapterDataObserver(scrollListener)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ChatHolder(parent.inflate(R.layout.list_item_chat))

    override fun onBindViewHolder(holder: ChatHolder, position: Int) {
        val chat = getItem(position)
        val view = holder.itemView
        val avatar = view.findViewById<ImageView>(R.id.ivChatAvatar)
        /**
         * Clears a recycled row's old picture before the new one loads.
         */
        avatar.setImageDrawable(null)
        imageLoader.load(chat.user.picThumb, avatar)
        view.findViewById<TextView>(R.id.tvChatUsername).text = chat.user.username
        /**
         * When there is no last message, the line is left empty.
         */
        view.findViewById<TextView>(R.id.tvChatLastMessage).text = chat.lastMessage?.let { message ->
            val text = if (message.type == "gift") view.context.getString(R.string.chat_gift) else message.message
            // The user's own last message goes into the chat_last_message_mine format, with the
            // text as its argument.
            if (listener.isMine(message)) view.context.getString(R.string.chat_last_message_mine, text) else text
        }
        view.findViewById<TextView>(R.id.tvChatNewMessages).let {
            // The badge is hidden at zero; any positive count shows as its number.
            it.isVisible = chat.newMessages > 0
            it.text = chat.newMessages.toString()
        }
        view.setOnClickListener { onChatClick(chat) }
        view.setOnLongClickListener { onChatLongClick(chat) }
    }
}
