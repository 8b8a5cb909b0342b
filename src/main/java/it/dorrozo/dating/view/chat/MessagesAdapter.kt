/*
 * Shows a chat's messages in two row layouts chosen by ChatViewModel.isMine. Undelivered messages
 * get a status line, and only messages needing redelivery get a tap handler. The view type is the
 * layout resource id itself, which onCreateViewHolder inflates directly.
 */
package it.dorrozo.dating.view.chat

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.selneria.app.R
import it.dorrozo.dating.model.ChatMessage
import it.dorrozo.dating.util.ListScrollListener
import it.dorrozo.dating.util.inflate
import it.dorrozo.dating.view.custom.MessageView
import it.dorrozo.dating.viewmodel.ChatViewModel

/** The messages of a chat: mine on the end side with their delivery state, the other's on the start side. */
class MessagesAdapter(private val viewModel: ChatViewModel) :
    ListAdapter<ChatMessage, MessagesAdapter.MessageHolder>(ChatMessage.getDiffCallback()) {

    class MessageHolder(view: View) : RecyclerView.ViewHolder(view)

    var scrollListener: ListScrollListener? = null
        set(value) {
            // The old observer is unregistered first, so switching or clearing the listener never
            // leaves two registered.
            field?.let(::unregisterAdapterDataObserver)
            field = value
            value?.let(::registerAdapterDataObserver)
        }

    var onFailedMessageClick: ((position: Int, message: ChatMessage) -> Unit)? = null

    /**
     * ListAdapter diffs the new list against the current one off the main thread and applies the
     * result afterwards.
     */
    fun addData(messages: List<ChatMessage>) = submitList(messages)

    override fun getItemViewType(position: Int) =
        if (viewModel.isMine(getItem(position))) R.layout.list_item_message_out else R.layout.list_item_message_in

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = MessageHolder(parent.inflate(viewType))

    override fun onBindViewHolder(holder: MessageHolder, position: Int) {
        val message = getItem(position)
        holder.itemView.findViewById<MessageView>(R.id.messageView).setMessage(message)
        // The ?.let skips row layouts that have no status view.
        holder.itemView.findViewById<TextView>(R.id.tvMessageStatus)?.let {
            it.isVisible = !message.delivered
            // Example: an undelivered message that needs redelivery shows the failed text, and one
            // that does not shows the sending text. A delivered message hides the line.
            it.setText(if (message.needsRedelivery) R.string.chat_message_failed else R.string.chat_message_sending)
        }
        holder.itemView.setOnClickListener(
            if (message.needsRedelivery) View.OnClickListener { onFailedMessageClick?.invoke(holder.adapterPosition, message) }
            else null
        )
    }
}
