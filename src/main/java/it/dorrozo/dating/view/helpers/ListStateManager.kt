/*
 * Defines the three list-state handler roles and drives them from two sources: LiveData emissions,
 * either Resource states or raw data, and RecyclerView adapter change events. The latest Resource
 * is kept so that adapter events only recompute the empty state against it. The view interfaces
 * map these roles onto a single view's own methods, and the companion builds progress bars laid
 * over an anchor view, which StatusOverlay and ListProgressOverlay use.
 */
package it.dorrozo.dating.view.helpers

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import com.selneria.app.R
import it.dorrozo.dating.view.custom.CollectionStatusLayout
import it.dorrozo.dating.viewmodel.Resource
import java.io.IOException

interface EmptyStateHandler {
    fun showEmpty(show: Boolean)
}

interface ErrorStateHandler {
    fun showError(show: Boolean, error: Throwable?)
}

interface ProgressStateHandler {
    fun isProgressVisible(): Boolean

    /** [animate]: the list is still empty, so the progress takes the place of its content. */
    fun showProgress(show: Boolean, animate: Boolean)
}

/** The same roles played by a whole list view (CollectionStatusLayout). */
interface EmptyStateView : EmptyStateHandler {
    fun showEmptyView(visible: Boolean)
    /**
     * Default bridge, so a view only has to implement showEmptyView.
     */
    override fun showEmpty(show: Boolean) = showEmptyView(show)
}

interface LoadingStateView : ProgressStateHandler {
    val isLoading: Boolean
    fun showLoading(active: Boolean, showProgressBanner: Boolean)
    override fun isProgressVisible() = isLoading
    /**
     * animate is passed on as showProgressBanner.
     */
    override fun showProgress(show: Boolean, animate: Boolean) = showLoading(show, animate)
}

interface ErrorStateView : ErrorStateHandler

/**
 * getProgressBar creates the bar on demand, while progressBar only reads it and is null before the
 * first creation.
 */
interface ProgressBarProvider {
    /** The progress bar if one was made. */
    val progressBar: ProgressBar?
    fun getProgressBar(animate: Boolean): ProgressBar
}

/** The text shown for a failed load. */
class ErrorMessageProvider(private val context: Context) {
    /**
     * Only an IOException counts as a network failure; null and every other error type get the
     * generic text.
     */
    fun errorMessage(error: Throwable?): CharSequence =
        context.getString(if (error is IOException) R.string.error_network else R.string.error_generic_text)

    operator fun invoke(error: Throwable?) = errorMessage(error)
}

/**
 * Shows the loading, error and empty states of a list from the [Resource] states it observes and
 * from the changes of the list's adapter: empty only after a successful load left no items.
 */
class ListStateManager(
    private val getItemCount: () -> Int,
    private val emptyStateHandler: EmptyStateHandler,
    private val errorStateHandler: ErrorStateHandler,
    private val progressStateHandler: ProgressStateHandler
) : RecyclerView.AdapterDataObserver(), Observer<Any?> {

    /**
     * Uses the layout as all three handlers. The item count reads the current adapter on every
     * call and is 0 while no adapter is set.
     */
    constructor(layout: CollectionStatusLayout) : this({ layout.recyclerView.adapter?.itemCount ?: 0 }, layout, layout, layout)

    /**
     * Null until the first non-null emission; before that, adapter events change nothing.
     */
    private var state: Resource<*>? = null

    /** Follows [adapter]'s items and the load states in [data] while [owner] lives. */
    fun bind(adapter: RecyclerView.Adapter<*>, owner: LifecycleOwner, data: LiveData<*>) {
        // The unchecked cast lets one Observer<Any?> watch LiveData of any type, and onChanged
        // then tells Resource states from raw data.
        adapter.registerAdapterDataObserver(this)
        @Suppress("UNCHECKED_CAST")
        (data as LiveData<Any?>).observe(owner, this)
    }

    override fun onChanged(value: Any?) {
        // Plain data (not a Resource) is a finished load.
        val state = value as? Resource<*> ?: value?.let { Resource.success(it) } ?: return
        // A null emission returns above, so the previous state and the views stay as they were.
        this.state = state
        // Progress replaces content only while the list is empty: loading with 0 items calls
        // showProgress(true, true), and loading with 12 items calls showProgress(true, false).
        progressStateHandler.showProgress(state.isLoading(), getItemCount() == 0)
        // Called on every state, so any state that isn't an error hides the error.
        errorStateHandler.showError(state.isError(), state.exception)
        updateEmpty()
    }

    /** [removed]: the list lost its items since the load (cleared, or its last item deleted). */
    private fun updateEmpty(removed: Boolean = false) {
        val state = state ?: return
        // Loading and error states never show empty. A success with empty data and 0 items shows
        // it. A success whose data holds 5 items while the adapter has 0 stays hidden until a
        // removal event. Data that isn't a Collection counts as empty, so only the item count
        // decides.
        emptyStateHandler.showEmpty(state.isSuccess() && getItemCount() == 0 && (removed || (state.data as? Collection<*>).isNullOrEmpty()))
    }

    /**
     * Change and insert events recheck with removed=false.
     */
    override fun onChanged() = updateEmpty()
    override fun onItemRangeInserted(positionStart: Int, itemCount: Int) = updateEmpty()
    /**
     * Removals pass true, so a list emptied by deletes shows empty even though the loaded data had
     * items.
     */
    override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) = updateEmpty(removed = true)

    companion object {
        /** Layout params that lay a view over [anchor] in their ConstraintLayout (0 = fill it). */
        fun createLayoutParams(anchor: View, width: Int, height: Int) =
            ConstraintLayout.LayoutParams(width, height).apply {
                // anchor needs a view id; constraining all four sides to it centres a wrap-content
                // view over it, and a 0 size stretches the view to the anchor's bounds.
                topToTop = anchor.id
                bottomToBottom = anchor.id
                startToStart = anchor.id
                endToEnd = anchor.id
            }

        /** A progress bar, hidden, centred over [anchor] in [root] (a CoordinatorLayout or ConstraintLayout). */
        fun createLoadingView(root: ViewGroup, anchor: View): ProgressBar = ProgressBar(root.context).apply {
            isIndeterminate = true
            visibility = View.GONE
            // Any root that isn't a ConstraintLayout gets CoordinatorLayout params anchored to the
            // centre of anchor, which only a CoordinatorLayout parent applies.
            layoutParams = if (root is ConstraintLayout) {
                createLayoutParams(anchor, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            } else CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                anchorId = anchor.id
                anchorGravity = Gravity.CENTER
                gravity = Gravity.CENTER
            }
            root.addView(this)
        }
    }
}
