/*
 * Builds NavDirections as NavAction ids with argument bundles. Profile and chat put the user under
 * the key "user", which ProfileFragmentArgs.fromBundle reads back, and the photo screen gets its
 * bundle from FullSizePhotoArgs.
 */
package it.dorrozo.dating.view.user

import android.os.Bundle
import androidx.core.os.bundleOf
import androidx.navigation.NavArgs
import androidx.navigation.NavDirections
import com.selneria.app.R
import it.dorrozo.dating.NavAction
import it.dorrozo.dating.model.Photo
import it.dorrozo.dating.model.User
import it.dorrozo.dating.view.FullSizePhotoArgs

/** Where the account and profile screens lead. */
object UserNavigation {
    /** The login screen as the new root. */
    fun toLogin(): NavDirections = NavAction(R.id.action_global_login)

    /**
     * The chat action uses the same "user" key, so both screens read the same argument.
     */
    fun actionToProfile(user: User): NavDirections = NavAction(R.id.action_global_profileFragment, bundleOf("user" to user))

    fun actionToChat(user: User): NavDirections = NavAction(R.id.action_global_chatFragment, bundleOf("user" to user))

    /** The full-size photo; [isPrivate]: one of my private album (for my own photos). */
    fun actionToPhoto(photo: Photo, transitionName: String, isOwn: Boolean, isPrivate: Boolean = false): NavDirections =
        NavAction(R.id.fullSizePhotoActivity, FullSizePhotoArgs(photo, transitionName, isOwn, isPrivate).toBundle())
}

/** The argument of ProfileFragment: the user shown. */
class ProfileFragmentArgs(val user: User) : NavArgs {
    companion object {
        /**
         * Throws IllegalArgumentException when the bundle has no user.
         */
        @JvmStatic
        fun fromBundle(bundle: Bundle) = ProfileFragmentArgs(requireNotNull(bundle.getParcelable("user")))
    }
}
