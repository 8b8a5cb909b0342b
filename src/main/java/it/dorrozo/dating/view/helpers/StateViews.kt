package it.dorrozo.dating.view.helpers

import android.content.Context
import com.selneria.app.R
import java.io.IOException

/** A collection view that can show its empty view. */
interface EmptyStateView {
    fun showEmptyView(visible: Boolean)
}

/** A collection view that can show that it is loading. */
interface LoadingStateView {
    val isLoading: Boolean
    fun showLoading(active: Boolean, showProgressBanner: Boolean)
}

/** A collection view that can show an error. */
interface ErrorStateView {
    fun showError(active: Boolean, error: Throwable?)
}

/** The message a user reads for an error: no connection, or a generic one. */
class ErrorMessageProvider(private val context: Context) {
    fun errorMessage(error: Throwable?): String =
        context.getString(if (error is IOException) R.string.error_network else R.string.error_generic_text)

    operator fun invoke(error: Throwable?) = errorMessage(error)
}
