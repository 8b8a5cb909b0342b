package it.dorrozo.dating.view

import androidx.core.os.bundleOf
import androidx.navigation.NavDirections
import com.selneria.app.R
import it.dorrozo.dating.NavAction
import it.dorrozo.dating.model.User

object NavActions {
    object ProfileNavActions {
        /** The chat with [user] (its args are the user and the chat id). */
        fun toProfile(user: User, chatId: Long): NavDirections =
            NavAction(R.id.action_global_chatFragment, bundleOf("user" to user, "chatId" to chatId))
    }

    /** The chat with [user], found or started by the chat screen. */
    fun chatAction(user: User): NavDirections = ProfileNavActions.toProfile(user, 0)
}
