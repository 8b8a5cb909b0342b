/*
 * Acts as an invisible entry point to signup: on creation it copies the step index and Facebook
 * data from its navigation arguments into the view model shared by the signup graph, asks that
 * model which step to show, and navigates there at once. Because the navigation pops this
 * destination inclusively, Back from the chosen step never returns here.
 */
package it.dorrozo.dating.view.access.signup

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import androidx.navigation.navOptions
import com.selneria.app.R
import it.dorrozo.dating.viewmodel.SignupFlowViewModel
import org.koin.android.ext.android.getKoin
import org.koin.androidx.viewmodel.koin.getViewModel

/**
 * Fragment che NON mostra UI: riceve `stepIndex` dagli argomenti e reindirizza
 * allo step corretto.
 * Questa destination non resta nel back stack (popUpTo inclusivo durante la navigazione).
 */
class SignupStartFragment : Fragment() {

    private val navArgs by navArgs<SignupStartFragmentArgs>()
    /**
     * Scoped to the signup navigation graph's store owner, so the instance outlives this fragment
     * while that graph is on the back stack; no lazy locking is used because it is only reached
     * from onCreate.
     */
    private val viewModel: SignupFlowViewModel by lazy(LazyThreadSafetyMode.NONE) {
        getKoin().getViewModel(
            findNavController().getViewModelStoreOwner(R.id.nav_graph_signup),
            SignupFlowViewModel::class,
            null,
            null
        )
    }

    private fun navigateToNext() {
        val directions = SignupStepDirections.forStep(getStepNumber())
        // Riusa le animazioni dell'azione definita sulla destinazione corrente
        val navOptions = findNavController().currentDestination
            ?.getAction(directions.actionId)
            ?.navOptions
            .let { actionOptions ->
                navOptions {
                    // actionOptions is null when the current destination has no action with this
                    // id, and each animation then falls back to 0, meaning no animation.
                    anim {
                        enter = actionOptions?.enterAnim ?: 0
                        exit = actionOptions?.exitAnim ?: 0
                        popEnter = actionOptions?.popEnterAnim ?: 0
                        popExit = actionOptions?.popExitAnim ?: 0
                    }
                    // Inclusive, so this start destination is removed too and Back does not land
                    // here only to be redirected again.
                    popUpTo(R.id.signupStartFragment) {
                        inclusive = true
                    }
                }
            }

        findNavController().navigate(directions, navOptions)
    }

    private fun getStepNumber(): Int {
        return viewModel.getStepNumber(defaultIndex = 0)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Written before navigateToNext, because the destination is chosen from the view model
        // rather than straight from the arguments.
        viewModel.stepIndex = navArgs.stepIndex
        viewModel.setFacebookData(navArgs.fbSignupData)
        navigateToNext()
    }
}
