/*
 * Reads the matched user back from a navigation Bundle under the key "user".
 */
package it.dorrozo.dating.view.match

import android.os.Bundle
import androidx.navigation.NavArgs
import it.dorrozo.dating.model.User

/** The arguments of NewMatchFragment: the matched [user]. */
class NewMatchFragmentArgs(val user: User) : NavArgs {
    companion object {
        /**
         * Throws IllegalArgumentException when the bundle holds no user parcel.
         */
        @JvmStatic
        fun fromBundle(bundle: Bundle) = NewMatchFragmentArgs(requireNotNull(bundle.getParcelable<User>("user")))
    }
}
