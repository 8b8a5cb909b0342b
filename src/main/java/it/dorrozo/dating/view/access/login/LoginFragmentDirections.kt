/*
 * Both directions use the same action to signup. Only the Facebook variant adds "fbSignupData", so
 * the plain one arrives with null data and step index 0.
 */
package it.dorrozo.dating.view.access.login

import androidx.core.os.bundleOf
import androidx.navigation.NavDirections
import com.selneria.app.R
import it.dorrozo.dating.NavAction
import it.dorrozo.dating.net.FbSignupData

object LoginFragmentDirections {
    fun actionLoginToSignup(): NavDirections = NavAction(R.id.action_login_to_signup)
    fun actionLoginToFacebookSignup(signupData: FbSignupData?): NavDirections =
        NavAction(R.id.action_login_to_signup, bundleOf("fbSignupData" to signupData))
}
