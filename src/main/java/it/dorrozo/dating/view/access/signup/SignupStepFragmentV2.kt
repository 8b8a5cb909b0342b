/*
 * Base fragment for signup steps: each subclass supplies its step index and an optional progress
 * bar, and all steps share one view model scoped to the signup navigation graph. State goes into
 * the saved bundle on save and is read back when the view is recreated, before progress is drawn.
 * Moving forward asks the view model for the next step index and navigates to it.
 */
package it.dorrozo.dating.view.access.signup

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.core.view.children
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.selneria.app.R
import it.dorrozo.dating.util.showSoftKeyboard
import it.dorrozo.dating.viewmodel.SignupFlowViewModel
import org.koin.android.ext.android.getKoin
import org.koin.androidx.viewmodel.koin.getViewModel

abstract class SignupStepFragmentV2 : Fragment {

    constructor() : super()

    constructor(contentLayoutId: Int) : super(contentLayoutId)

    abstract val stepIndex: Int
    abstract val progressBar: ProgressBar?

    // View model shared across the signup navigation graph
    open val viewModel: SignupFlowViewModel by lazy(LazyThreadSafetyMode.NONE) {
        // The owner comes from the nav controller, so this works only after the fragment is in a
        // nav host; NONE means first access must stay on one thread.
        getKoin().getViewModel(
            findNavController().getViewModelStoreOwner(R.id.nav_graph_signup),
            SignupFlowViewModel::class,
            null,
            null
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        savedInstanceState?.let{
            // Restored before updateProgress so the bar reflects restored state.
            viewModel.loadFrom(it)
        }
        updateProgress()
    }

    fun navigateNext(){
        val action = SignupStepDirections.forStep(viewModel.next(stepIndex))
        findNavController().navigate(action)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        viewModel.saveTo(outState)
    }


    private fun updateProgress() {
        progressBar?.let { progress ->
            progress.max = viewModel.maxSteps
            // Adds one, so a result of 0 shows as 1 of maxSteps.
            progress.progress = viewModel.calculateProgress(stepIndex) + 1
        }
    }

    fun requestFocusOnView(view: View) {
        // If already focusable, use it. Otherwise find the first focusable child.
        val resolvedView = if (view.isFocusable || view !is ViewGroup) {
            view
        } else {
            // Only direct children are checked; deeper descendants are not searched.
            view.children.firstOrNull { it.isFocusable } ?: view
        }

        // Any exception from focusing or showing the keyboard is swallowed.
        runCatching {
            resolvedView.requestFocus()

            // Show the soft keyboard for the focused view
            activity?.let { ctx ->
                ctx.showSoftKeyboard(resolvedView)
            }
        }
    }
}
