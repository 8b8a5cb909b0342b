/*
 * Unpacks the chat screen's "user" and "chatId" keys as NavActions.chatAction writes them. A
 * missing user throws IllegalArgumentException, and a missing chat id reads as 0.
 */
package it.dorrozo.dating.view.chat

import android.os.Bundle
import androidx.navigation.NavArgs
import it.dorrozo.dating.model.User

/** The chat screen's arguments: the other user and the chat id (0 when there is no chat yet). */
class ChatArgs(val user: User, val chatId: Long = 0) : NavArgs {
    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle) = ChatArgs(requireNotNull(bundle.getParcelable("user")), bundle.getLong("chatId"))
    }
}
