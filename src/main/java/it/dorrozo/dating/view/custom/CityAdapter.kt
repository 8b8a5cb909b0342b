/*
 * Wraps lists of cities, countries and states in ArrayAdapters that share the same dropdown row.
 * The country and state adapters report the model's id as the row id, so a selection can be read
 * back by id. Cities keep ArrayAdapter's position-based ids.
 */
package it.dorrozo.dating.view.custom

import android.content.Context
import android.widget.ArrayAdapter
import com.selneria.app.R
import it.dorrozo.dating.model.City
import it.dorrozo.dating.model.Country
import it.dorrozo.dating.model.State

/** Cities for a spinner or an autocomplete field (filtered by name prefix). */
class CityAdapter(context: Context, cities: List<City>) :
    ArrayAdapter<City>(context, R.layout.dropdown_item_default, cities.toMutableList())

/** Countries for a spinner; a row's id is the country id. */
class CountryAdapter(context: Context, countries: MutableList<Country>) :
    ArrayAdapter<Country>(context, R.layout.dropdown_item_default, countries) {
    /**
     * Falls back to the position when there is no item at that position.
     */
    override fun getItemId(position: Int) = getItem(position)?.id ?: position.toLong()
}

/** States for a spinner; a row's id is the state id. */
class StateAdapter(context: Context, states: MutableList<State>) :
    ArrayAdapter<State>(context, R.layout.dropdown_item_default, states) {
    /**
     * Same rule as the country adapter, with state ids.
     */
    override fun getItemId(position: Int) = getItem(position)?.id ?: position.toLong()
}
