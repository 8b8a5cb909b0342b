/*
 * Hand-written binding of the empty match deck.
 */
package it.dorrozo.dating.databinding

import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.databinding.ViewDataBinding
import androidx.lifecycle.LiveData
import com.selneria.app.R
import it.dorrozo.dating.view.helpers.FiltersListener

/**
 * Binding of layout empty_state (the empty match deck): its text tells whether the search found
 * users ([emptyData], all seen) or none, and its button opens the filters.
 */
class EmptyStateBinding private constructor(root: View) : ViewDataBinding(root) {
    private val text: TextView = root.findViewById(R.id.tvEmptyStateText)

    var emptyData: LiveData<Boolean>? = null
        set(value) {
            field = value
            // Setting the LiveData reruns onBindingChanged so that the text starts following it.
            onBindingChanged()
        }

    var filtersListener: FiltersListener? = null

    init {
        // filtersListener is read at click time, so it can be set later; while it is null the
        // button does nothing.
        root.findViewById<Button>(R.id.btnEmptyStateFilters).setOnClickListener { filtersListener?.toggle() }
    }

    override fun onBindingChanged() {
        // Without a lifecycleOwner nothing observes; each call adds another observer to emptyData.
        val owner = lifecycleOwner ?: return
        emptyData?.observe(owner) { found ->
            text.setText(if (found == true) R.string.match_empty_all_seen else R.string.match_empty_none_found)
        }
    }

    companion object {
        fun bind(view: View) = EmptyStateBinding(view)
    }
}
