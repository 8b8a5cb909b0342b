/*
 * Builds the access screen's NavDirections to login, signup and home. Signup carries the optional
 * Facebook data under "fbSignupData", which SignupStartFragmentArgs reads back, null included.
 */
package it.dorrozo.dating.view.access

import androidx.core.os.bundleOf
import androidx.navigation.NavDirections
import com.selneria.app.R
import it.dorrozo.dating.NavAction
import it.dorrozo.dating.net.FbSignupData

object AccessDirections {
    fun toLogin(): NavDirections = NavAction(R.id.action_access_to_login)
    fun toSignup(data: FbSignupData?): NavDirections = NavAction(R.id.action_access_to_signup, bundleOf("fbSignupData" to data))
    fun toHome(): NavDirections = NavAction(R.id.action_global_home)
}
