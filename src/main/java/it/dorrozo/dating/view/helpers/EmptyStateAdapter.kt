/*
 * Implements the three handler roles that ListStateManager calls, splitting progress between two
 * views: a full loading view used when the list is empty, and a spinner from a ProgressBarProvider
 * used over existing content. The empty view also locates the error snackbar, through its parent,
 * and gives the context for the message.
 */
package it.dorrozo.dating.view.helpers

import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.core.view.isVisible
import it.dorrozo.dating.util.showErrorSnackbar

/**
 * The list states shown around a content view: [emptyView] when empty, [loadingView] while a first
 * load fills an empty screen, [overlay]'s progress bar while content is reloaded, a snackbar on
 * errors.
 */
class EmptyStateAdapter(
    private val emptyView: View,
    private val loadingView: View,
    private val overlay: ProgressBarProvider
) : EmptyStateHandler, ErrorStateHandler, ProgressStateHandler {

    override fun showEmpty(show: Boolean) {
        emptyView.isVisible = show
    }

    fun setEmptyVisible(visible: Boolean) = showEmpty(visible)

    /**
     * Either view counts, and the overlay counts only if it has already been made, so this check
     * never creates it.
     */
    override fun isProgressVisible() = loadingView.isVisible || overlay.progressBar?.isVisible == true

    override fun showProgress(show: Boolean, animate: Boolean) {
        loadingView.isVisible = show && animate
        // The overlay is created only when it must be shown; hiding it when none was made does
        // nothing. For example, show=true with animate=false hides loadingView and shows the
        // overlay, while show=true with animate=true shows loadingView and hides the overlay.
        if (show && !animate) overlay.getProgressBar(true).isVisible = true else overlay.progressBar?.isVisible = false
    }

    override fun showError(show: Boolean, error: Throwable?) {
        // show=false shows nothing and dismisses nothing. The empty view's parent must be a
        // ViewGroup for the cast to succeed.
        if (show) showErrorSnackbar(emptyView.parent as ViewGroup, ErrorMessageProvider(emptyView.context).errorMessage(error))
    }
}

/** A progress bar over [anchor], made on first use. */
class StatusOverlay(private val root: ViewGroup, private val anchor: View) : ProgressBarProvider {
    override var progressBar: ProgressBar? = null
        private set

    /**
     * animate is ignored. The first call builds and adds a hidden bar through
     * ListStateManager.createLoadingView, and later calls return that same bar.
     */
    override fun getProgressBar(animate: Boolean): ProgressBar =
        progressBar ?: ListStateManager.createLoadingView(root, anchor).also { progressBar = it }
}
