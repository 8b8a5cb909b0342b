/*
 * Holds the signup flow's navigation: one action per numbered step, the exit to the post-signup
 * screen and that screen's next action. It also holds the arguments the signup graph starts with,
 * read from a Bundle in which missing keys give 0 and null.
 */
package it.dorrozo.dating.view.access.signup

import android.os.Bundle
import androidx.navigation.NavArgs
import androidx.navigation.NavDirections
import com.selneria.app.R
import it.dorrozo.dating.NavAction
import it.dorrozo.dating.net.FbSignupData

/** The steps of the signup graph, by their number (1 to 7). */
object SignupStepDirections {
    /**
     * Index k holds the action of step k+1, so the order must follow the step numbers.
     */
    private val steps = intArrayOf(
        R.id.action_signup_step1, R.id.action_signup_step2, R.id.action_signup_step3, R.id.action_signup_step4,
        R.id.action_signup_step5, R.id.action_signup_step6, R.id.action_signup_step7
    )

    /**
     * Example: forStep(3) reads steps[2]. A step outside 1 to 7 throws
     * ArrayIndexOutOfBoundsException.
     */
    fun forStep(step: Int): NavDirections = NavAction(steps[step - 1])
}

object SignupNavDirections {
    /** From the last step to the profile picture, leaving the signup steps behind. */
    fun nextStep(): NavDirections = NavAction(R.id.action_signup_to_postSignup)
}

object PostSignupFragmentDirections {
    /** The end of signup: home (there is no tutorial screen). */
    fun actionPostSignupFragmentToTutorialFragment(): NavDirections = NavAction(R.id.action_postSignupFragment_to_tutorialFragment)
}

/** The arguments of the signup graph: the step to start at (0: the first) and Facebook's answers. */
class SignupStartFragmentArgs(val stepIndex: Int = 0, val fbSignupData: FbSignupData? = null) : NavArgs {
    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle) = SignupStartFragmentArgs(bundle.getInt("stepIndex"), bundle.getParcelable("fbSignupData"))
    }
}
