package it.dorrozo.dating.view.helpers

/** A list screen's empty view. */
interface EmptyStateView {
    fun showEmptyView(visible: Boolean)
}

/** A list screen's progress: a centred spinner (first load) or the pull-to-refresh one. */
interface LoadingStateView {
    val isLoading: Boolean
    fun showLoading(active: Boolean, showProgressBanner: Boolean)
}

/** A list screen's error banner. */
interface ErrorStateView {
    fun showError(active: Boolean, error: Throwable?)
}

interface EmptyStateHandler {
    fun showEmpty(show: Boolean)
}

interface ErrorStateHandler {
    fun showError(show: Boolean, error: Throwable?)
}

interface ProgressStateHandler {
    fun isProgressVisible(): Boolean
    fun showProgress(show: Boolean, animate: Boolean)
}
