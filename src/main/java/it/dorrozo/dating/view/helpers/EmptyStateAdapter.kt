package it.dorrozo.dating.view.helpers

import android.view.View
import android.widget.TextView
import androidx.core.view.isVisible

/** One list's state views: [emptyView], [errorView] for the error's message, and its progress bar. */
class EmptyStateAdapter(
    private val emptyView: View,
    private val errorView: TextView,
    private val progress: ProgressBarProvider
) : EmptyStateHandler, ErrorStateHandler, ProgressStateHandler {

    private val errorMessages = ErrorMessageProvider(errorView.context)

    override fun showEmpty(show: Boolean) {
        emptyView.isVisible = show
    }

    override fun showError(show: Boolean, error: Throwable?) {
        errorView.text = if (show) errorMessages(error) else null
        errorView.isVisible = show
    }

    override fun isProgressVisible() = progress.progressBar?.isVisible == true

    override fun showProgress(show: Boolean, animate: Boolean) {
        if (show || progress.progressBar != null) progress.getProgressBar(animate).isVisible = show
    }
}
