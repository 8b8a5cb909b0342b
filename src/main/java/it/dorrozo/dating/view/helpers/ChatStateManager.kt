package it.dorrozo.dating.view.helpers

import androidx.lifecycle.LiveData
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import it.dorrozo.dating.view.custom.CollectionStatusLayout
import it.dorrozo.dating.viewmodel.Resource

/**
 * Shows the state of a list: progress until its data arrives (or while a [Resource] state is
 * loading), the error of a failed load, and the empty view while the list has no items.
 */
class ChatStateManager(
    private val getItemCount: () -> Int,
    private val emptyStateHandler: EmptyStateHandler,
    private val errorStateHandler: ErrorStateHandler,
    private val progressStateHandler: ProgressStateHandler
) : RecyclerView.AdapterDataObserver(), Observer<Any?> {

    /** For a [CollectionStatusLayout]: a first load shows its spinner, a reload its pull-down one. */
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
            override fun showProgress(show: Boolean, animate: Boolean) = layout.showLoading(show, !animate)
        }
    )

    private var failed = false

    /** Follows [adapter]'s items and the [data] (or state) of the list while [owner] lives. */
    fun observe(adapter: RecyclerView.Adapter<*>, owner: LifecycleOwner, data: LiveData<*>) {
        adapter.registerAdapterDataObserver(this)
        if (data.value == null) progressStateHandler.showProgress(true, false)
        data.observe(owner, this)
    }

    fun attach(adapter: RecyclerView.Adapter<*>, owner: LifecycleOwner, data: LiveData<*>) = observe(adapter, owner, data)

    override fun onChanged(state: Any?) {
        if (state == null) return
        val resource = state as? Resource<*>
        val loading = resource?.isLoading() == true
        failed = resource?.isError() == true
        progressStateHandler.showProgress(loading, getItemCount() > 0)
        errorStateHandler.showError(failed, resource?.exception)
        updateEmpty()
    }

    private fun updateEmpty() {
        emptyStateHandler.showEmpty(getItemCount() == 0 && !failed && !progressStateHandler.isProgressVisible())
    }

    override fun onChanged() = updateEmpty()
    override fun onItemRangeInserted(positionStart: Int, itemCount: Int) = updateEmpty()
    override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) = updateEmpty()
}
