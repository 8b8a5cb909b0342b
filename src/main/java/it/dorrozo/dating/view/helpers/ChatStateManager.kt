package it.dorrozo.dating.view.helpers

import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import it.dorrozo.dating.view.custom.CollectionStatusLayout
import it.dorrozo.dating.viewmodel.Resource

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

/**
 * Shows a list's loading, error and empty states from its load state (the [Resource]s it observes)
 * and its item count (re-read on every change of the adapter's items).
 */
class ChatStateManager(
    private val getItemCount: () -> Int,
    private val emptyStateHandler: EmptyStateHandler,
    private val errorStateHandler: ErrorStateHandler,
    private val progressStateHandler: ProgressStateHandler
) : RecyclerView.AdapterDataObserver(), Observer<Any?> {

    /** The states of [layout]: its spinner for a first load, its refresh indicator once it has items. */
    constructor(layout: CollectionStatusLayout) : this(
        { layout.recyclerView.adapter?.itemCount ?: 0 },
        object : EmptyStateHandler {
            override fun showEmpty(show: Boolean) = layout.showEmptyView(show)
        },
        object : ErrorStateHandler {
            override fun showError(show: Boolean, error: Throwable?) = layout.showError(show, error)
        },
        object : ProgressStateHandler {
            override fun isProgressVisible() = layout.isLoading
            override fun showProgress(show: Boolean, animate: Boolean) =
                layout.showLoading(show, (layout.recyclerView.adapter?.itemCount ?: 0) == 0)
        }
    )

    private var state: Resource<*>? = null

    override fun onChanged(value: Any?) {
        state = value as? Resource<*> ?: return
        update()
    }

    override fun onChanged() = update()

    override fun onItemRangeInserted(positionStart: Int, itemCount: Int) = update()

    override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) = update()

    private fun update() {
        val current = state ?: return
        progressStateHandler.showProgress(current.isLoading(), true)
        errorStateHandler.showError(current.isError(), current.exception)
        emptyStateHandler.showEmpty(current.isSuccess() && getItemCount() == 0)
    }

    /** Follows [data] (a LiveData of [Resource]) while [owner] lives, and [adapter]'s items. */
    fun bind(adapter: RecyclerView.Adapter<*>, owner: LifecycleOwner, data: LiveData<*>) {
        adapter.registerAdapterDataObserver(this)
        data.observe(owner, this)
    }

    companion object {
        /** Layout params that lay a view over [anchor] in their ConstraintLayout (0 = fill it). */
        fun createLayoutParams(anchor: View, width: Int, height: Int) = ConstraintLayout.LayoutParams(width, height).apply {
            topToTop = anchor.id
            bottomToBottom = anchor.id
            startToStart = anchor.id
            endToEnd = anchor.id
        }

        /** A hidden text over [recyclerView] in [scene], for the message of a failed load. */
        fun createLoadingView(scene: ConstraintLayout, recyclerView: RecyclerView) = TextView(scene.context).apply {
            layoutParams = createLayoutParams(recyclerView, ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT)
            visibility = View.GONE
            scene.addView(this)
        }
    }
}
