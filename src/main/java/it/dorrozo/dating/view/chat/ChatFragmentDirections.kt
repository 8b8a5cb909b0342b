/*
 * Builds the chat screen's direction to the other user's profile, passing the User under "user".
 */
package it.dorrozo.dating.view.chat

import androidx.core.os.bundleOf
import androidx.navigation.NavDirections
import com.selneria.app.R
import it.dorrozo.dating.NavAction
import it.dorrozo.dating.model.User

object ChatFragmentDirections {
    fun toUserProfile(user: User): NavDirections = NavAction(R.id.toUserProfile, bundleOf("user" to user))
}
