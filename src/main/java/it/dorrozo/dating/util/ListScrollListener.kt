package it.dorrozo.dating.util

import androidx.recyclerview.widget.RecyclerView

/** Brings rows added at the top of [recyclerView]'s list into sight. */
class ListScrollListener(private val recyclerView: RecyclerView) : RecyclerView.AdapterDataObserver() {
    override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
        if (positionStart == 0) recyclerView.scrollToPosition(0)
    }
}
