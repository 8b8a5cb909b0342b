/*
 * Hand-written binding of the radar's empty view.
 */
package it.dorrozo.dating.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import androidx.databinding.ViewDataBinding
import com.selneria.app.R
import it.dorrozo.dating.view.helpers.FiltersListener

/** Binding of layout radar_empty_view: nobody found, and a button that opens the filters. */
class RadarEmptyViewBinding private constructor(root: View) : ViewDataBinding(root) {
    private var filtersController: FiltersListener? = null

    init {
        // The controller is read at click time, so it can be set or replaced after inflation;
        // while it is null the button does nothing.
        root.findViewById<Button>(R.id.btnRadarEmptyFilters).setOnClickListener { filtersController?.toggle() }
    }

    fun setFiltersController(controller: FiltersListener?) {
        filtersController = controller
    }

    companion object {
        /**
         * No parent is given, so the layout root's layout params are dropped.
         */
        fun inflate(inflater: LayoutInflater) = RadarEmptyViewBinding(inflater.inflate(R.layout.radar_empty_view, null, false))
    }
}
