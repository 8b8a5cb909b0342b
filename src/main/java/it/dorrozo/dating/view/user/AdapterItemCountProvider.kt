package it.dorrozo.dating.view.user

import androidx.recyclerview.widget.RecyclerView

/**
 * Fornisce il numero di elementi contenuti all'interno del recycler view.
 */
class AdapterItemCountProvider(
    private val recyclerView: RecyclerView
) : () -> Int {

    override fun invoke(): Int {

        // Returns 0 while the list has no adapter.
        return recyclerView.adapter?.itemCount ?: 0
    }
}
