package it.dorrozo.dating.view.helpers

import android.view.Gravity
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.recyclerview.widget.RecyclerView

/** Gives the progress bar of a list screen, made when first asked for. */
interface ProgressBarProvider {
    val progressBar: ProgressBar?
    fun getProgressBar(animate: Boolean): ProgressBar
}

/** A spinner centred over [recyclerView] in the coordinator [root]. */
class ChatRecyclerState(private val root: ViewGroup, private val recyclerView: RecyclerView) : ProgressBarProvider {

    override var progressBar: ProgressBar? = null
        private set

    override fun getProgressBar(animate: Boolean): ProgressBar = progressBar ?: ProgressBar(root.context).also {
        it.isIndeterminate = true
        root.addView(it, CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            anchorId = recyclerView.id
            anchorGravity = Gravity.CENTER
            gravity = Gravity.CENTER
        })
        progressBar = it
    }
}
