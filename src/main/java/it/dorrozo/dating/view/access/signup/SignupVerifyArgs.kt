/*
 * Reads the verify screen's address from the "email" key. A bundle without that key throws
 * IllegalArgumentException instead of producing an args object.
 */
package it.dorrozo.dating.view.access.signup

import android.os.Bundle
import androidx.navigation.NavArgs

/** The address waiting for confirmation (see SplashScreenFragmentDirections.verifiedAny). */
class SignupVerifyArgs(val email: String) : NavArgs {
    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle) = SignupVerifyArgs(requireNotNull(bundle.getString("email")))
    }
}
