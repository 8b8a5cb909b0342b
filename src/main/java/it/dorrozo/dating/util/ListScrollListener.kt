/*
 * An adapter observer that scrolls its RecyclerView when items are inserted. It has to be
 * registered on that view's adapter.
 */
package it.dorrozo.dating.util

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Keeps a list on its newest items when some arrive: at the end of a list stacked from the end
 * (messages), at the start of any other (chats, notifications).
 */
class ListScrollListener(private val recyclerView: RecyclerView) : RecyclerView.AdapterDataObserver() {
    override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
        val last = (recyclerView.adapter?.itemCount ?: 0) - 1
        if ((recyclerView.layoutManager as? LinearLayoutManager)?.stackFromEnd == true) {
            // Only an insertion that ends at the last item scrolls. For example, 3 items appended
            // to 10 give positionStart 10 and count 3, and 10 + 3 - 1 = 12 = last.
            if (positionStart + itemCount - 1 == last) recyclerView.scrollToPosition(last)
        } else if (positionStart == 0) {
            // Only inserts at the top scroll there. Items added further down leave the position
            // alone.
            recyclerView.scrollToPosition(0)
        }
    }
}
