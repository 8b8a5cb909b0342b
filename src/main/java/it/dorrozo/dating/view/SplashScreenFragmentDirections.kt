/*
 * Collects the NavDirections the splash screen can take, most of them without arguments.
 * verifiedAny puts the address under "email", the key SignupVerifyArgs requires.
 */
package it.dorrozo.dating.view

import androidx.core.os.bundleOf
import androidx.navigation.NavDirections
import com.selneria.app.R
import it.dorrozo.dating.NavAction

/** Where the splash screen sends the user; each leaves the splash screen behind. */
object SplashScreenFragmentDirections {
    /** Home, or another top-level screen of the bottom bar ([destination] is its id). */
    fun actionAny(destination: Int = R.id.radarFragment): NavDirections = NavAction(destination)
    /**
     * These use fixed action ids, while actionAny takes the destination id it is given.
     */
    fun creditPurchaseAny(): NavDirections = NavAction(R.id.action_global_creditPurchaseFragment)
    fun premiumPurchaseAny(): NavDirections = NavAction(R.id.action_global_premiumPurchaseFragment)
    fun verifiedAny(email: String): NavDirections = NavAction(R.id.verifiedAny, bundleOf("email" to email))
    fun mainAny(): NavDirections = NavAction(R.id.mainAny)
    fun loginAny(): NavDirections = NavAction(R.id.loginAny)
}
