/*
 * Builds NavDirections toward another user's chat, profile or match screen. The User is parcelled
 * under "user" and, for chats, the id goes under "chatId", the keys ChatArgs.fromBundle reads.
 */
package it.dorrozo.dating.view

import androidx.core.os.bundleOf
import androidx.navigation.NavDirections
import com.selneria.app.R
import it.dorrozo.dating.NavAction
import it.dorrozo.dating.model.User

/** Where a tap on another user leads; the arguments are "user" and, for a chat, "chatId". */
object NavActions {
    /**
     * Delegates to chatAction, so a chat opened from a profile gets exactly the same arguments as
     * any other.
     */
    object ProfileNavActions {
        /** A chat row leads to the chat (its args are the user and the chat id). */
        fun toChat(user: User, chatId: Long): NavDirections = chatAction(user, chatId)
    }

    /** The chat with [user]; chatId 0 when no chat with them is known yet. */
    fun chatAction(user: User, chatId: Long = 0): NavDirections =
        NavAction(R.id.action_global_chatFragment, bundleOf("user" to user, "chatId" to chatId))

    /**
     * Passes only the user; the profile screen gets no chat id.
     */
    fun profileAction(user: User): NavDirections = NavAction(R.id.action_global_profileFragment, bundleOf("user" to user))

    /** The "it's a match" screen after a mutual like on [user]. */
    fun toMatch(user: User): NavDirections = NavAction(R.id.action_matchFragment_to_newMatchFragment, bundleOf("user" to user))
}
