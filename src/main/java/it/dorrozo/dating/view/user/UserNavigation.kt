package it.dorrozo.dating.view.user

import androidx.navigation.NavDirections
import com.selneria.app.R
import it.dorrozo.dating.NavAction

/** Where the account and profile screens lead. */
object UserNavigation {
    /** The login screen as the new root. */
    fun toLogin(): NavDirections = NavAction(R.id.action_global_login)
}
