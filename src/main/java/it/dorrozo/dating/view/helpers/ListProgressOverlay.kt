/*
 * Lazily builds one indeterminate spinner in scene the first time getProgressBar is called and
 * reuses it afterwards; progressBar stays null until then.
 */
package it.dorrozo.dating.view.helpers

import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.constraintlayout.widget.ConstraintLayout

/** A spinner over [recyclerView], added to [scene] (centred on the list in a ConstraintLayout). */
class ListProgressOverlay(private val scene: ViewGroup, private val recyclerView: ViewGroup) : ProgressBarProvider {

    override var progressBar: ProgressBar? = null
        private set

    override fun getProgressBar(animate: Boolean) = progressBar ?: ProgressBar(scene.context).also {
        it.isIndeterminate = true
        // In a ConstraintLayout the spinner is pinned on all four sides to recyclerView, so it
        // centres on the list; elsewhere it gets plain wrap-content params and the scene's layout
        // decides where it goes. animate is ignored, and unlike createLoadingView the bar is added
        // visible.
        it.layoutParams = if (scene is ConstraintLayout) {
            ListStateManager.createLayoutParams(recyclerView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        } else {
            ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        scene.addView(it)
        progressBar = it
    }
}
