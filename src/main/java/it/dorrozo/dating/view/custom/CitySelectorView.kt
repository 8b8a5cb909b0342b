/*
 * Shows three linked spinners for country, state and city, each filled through a Provider that
 * loads one level from the id of the level above. Both load and the selectedCity setter launch
 * updateSpinners on coroutineScope. That method detaches the listeners, reloads all three lists,
 * selects the matching rows, stores the result in _selectedCity and reattaches the listeners.
 * After that, a user pick of a country or state reloads the levels below it, and a city pick
 * updates _selectedCity, whose observer passes non-null values to citySelectedListener. Both
 * coroutineScope and provider must be assigned before load or the setter runs.
 */
package it.dorrozo.dating.view.custom

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.AdapterView
import androidx.constraintlayout.widget.ConstraintLayout
import com.selneria.app.R
import it.dorrozo.dating.model.City
import it.dorrozo.dating.model.Country
import it.dorrozo.dating.model.State
import it.dorrozo.dating.util.inflate
import kotlinx.android.synthetic.main.view_city_selector.view.*
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber
import java.util.Locale
import kotlin.properties.Delegates
import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

class CitySelectorView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    lateinit var coroutineScope: CoroutineScope
    /**
     * Only the setter's job is kept here and cancelled on the next set, so an update started by
     * load can run alongside one started by the setter.
     */
    private var selectionJob: Job? = null
    var citySelectedListener: ((City) -> Unit)? = null

    private val countryAdapter = CountryAdapter(context, mutableListOf())
    private val stateAdapter = StateAdapter(context, mutableListOf())
    private val cityAdapter = CityAdapter(context, mutableListOf())

    /**
     * Reading this before it is assigned throws IllegalStateException.
     */
    var provider: Provider by Delegates.notNull()
    /**
     * Every write through this delegate, including a write of the same city again, runs
     * SelectedCityObserver.
     */
    private var _selectedCity: City? by SelectedCityObserver(null, this)

    init {
        inflate(R.layout.view_city_selector, true)
        spinnerCountries.adapter = countryAdapter
        spinnerStates.adapter = stateAdapter
        spinnerCities.adapter = cityAdapter
    }

    /**
     * A null city makes updateSpinners fall back to the country of the default locale.
     */
    fun load(city: City?) {
        coroutineScope.launch(Dispatchers.Main) {
            updateSpinners(city)
        }
    }

    var selectedCity: City?
        get() = _selectedCity
        set(value) {
            // A null value is ignored, so the spinners and the stored city stay as they are.
            value?.also {
                selectionJob?.cancel()
                selectionJob =
                    coroutineScope.launch(Dispatchers.Main) { updateSpinners(value) }
            }

        }

    private suspend fun updateSpinners(city: City?) {
        // Searches the list for the first matching element off the main thread.
        suspend fun <T> List<T>.findIndexed(predicate: (T) -> Boolean): IndexedValue<T>? =
            withContext(Dispatchers.Default) {
                asSequence().withIndex().firstOrNull { predicate(it.value) }
            }

        // The listeners are detached first, so the clears and setSelection calls below cannot
        // start the listeners' own reloads in the middle of this update.
        removeListeners()
        countryAdapter.clear()
        stateAdapter.clear()
        cityAdapter.clear()
        progressBarCountries.visibility = View.VISIBLE
        progressBarStates.visibility = View.VISIBLE
        progressBarCities.visibility = View.VISIBLE

        val countries = provider.loadCountries()
        // An empty list ends the update here, with the lower spinners left empty.
        if (countries.isEmpty()) {
            return endUpdate()
        }
        countryAdapter.addAll(countries)
        val countryPredicate: (Country) -> Boolean
        // A city with isFromLocation is matched by the locale's English country name, not by its
        // countryId. For an Italian locale, for example, the predicate looks for a country named
        // "Italy".
        if (city == null || city.isFromLocation) {
            val defaultCountryName = Locale.getDefault().getDisplayCountry(Locale.US)
            Timber.d("fallback default country: $defaultCountryName")
            countryPredicate = { it.name == defaultCountryName }
        } else {
            Timber.d("initial city: ${city.name}")
            countryPredicate = { it.id == city.countryId }
        }
        val selectedCountry = countries.findIndexed(countryPredicate)
        progressBarCountries.visibility = View.GONE
        // If no row matches, the first row is selected, and its id drives the state load on the
        // next lines.
        spinnerCountries.setSelection(selectedCountry?.index ?: 0, false)
        val countryId = selectedCountry?.value?.id ?: countries[0].id

        val states = provider.loadStates(countryId)
        if (states.isEmpty()) {
            return endUpdate()
        }
        stateAdapter.addAll(states)
        // States are still matched by city.stateId even when the country was picked by locale
        // name, so a state from another country simply finds no match and row 0 is used.
        val selectedState = if (city == null) null else states.findIndexed { it.id == city.stateId }
        progressBarStates.visibility = View.GONE
        spinnerStates.setSelection(selectedState?.index ?: 0, false)
        val stateId = selectedState?.value?.id ?: states[0].id

        val cities = provider.loadCities(stateId)
        if (cities.isEmpty()) {
            return endUpdate()
        }
        cityAdapter.addAll(cities)
        val selectedCityEntry = if (city == null) null else cities.findIndexed { it.id == city.id }
        spinnerCities.setSelection(selectedCityEntry?.index ?: 0, false)
        progressBarCities.visibility = View.GONE

        // A given city is stored as passed, even if no row matched it. With null, the first loaded
        // city is stored. Either way, the observer reports it to citySelectedListener.
        _selectedCity = city ?: cities[0]
        setListeners()
    }

    /**
     * Hides every progress bar, including those of levels this update never reached, and restores
     * the listeners so the user can still pick.
     */
    private fun endUpdate() {
        progressBarCountries.visibility = View.GONE
        progressBarStates.visibility = View.GONE
        progressBarCities.visibility = View.GONE
        setListeners()
    }

    private fun setListeners() {
        Timber.d("set listeners...")
        spinnerCities.onItemSelectedListener = cityItemSelectedListener
        spinnerStates.onItemSelectedListener = stateItemSelectedListener
        spinnerCountries.onItemSelectedListener = countrySelectedListener
    }

    private fun removeListeners() {
        Timber.d("remove listeners...")
        spinnerCities.onItemSelectedListener = null
        spinnerStates.onItemSelectedListener = null
        spinnerCountries.onItemSelectedListener = null
    }

    private val cityItemSelectedListener = object : AdapterView.OnItemSelectedListener {
        override fun onItemSelected(adapter: AdapterView<*>, view: View?, index: Int, id: Long) {
            Timber.d("on city selected")
            // Throws if the adapter has no item at this index.
            val city = requireNotNull(cityAdapter.getItem(index))
            _selectedCity = city
        }

        override fun onNothingSelected(adapter: AdapterView<*>?) {}
    }

    private val stateItemSelectedListener = object : AdapterView.OnItemSelectedListener {
        override fun onItemSelected(adapter: AdapterView<*>, view: View?, position: Int, id: Long) {
            Timber.d("on state selected")
            // The row id the spinner reports is passed to loadCities as the state id, so
            // StateAdapter's item ids have to be state ids.
            coroutineScope.launch(Dispatchers.Main) {
                cityAdapter.clear()
                progressBarCities.visibility = View.VISIBLE
                val cities = provider.loadCities(id)
                progressBarCities.visibility = View.GONE
                // Clearing with notifications off and then adding with them on gives one change
                // notification for the new list.
                with(cityAdapter) {
                    setNotifyOnChange(false)
                    clear()
                    setNotifyOnChange(true)
                    addAll(cities)
                }
                // Selecting row 0 fires cityItemSelectedListener, which stores that city.
                if (cities.isNotEmpty()) {
                    spinnerCities.setSelection(0)
                }
            }
        }

        override fun onNothingSelected(adapter: AdapterView<*>?) {}
    }

    private val countrySelectedListener = object : AdapterView.OnItemSelectedListener {
        override fun onItemSelected(adapter: AdapterView<*>, view: View?, position: Int, id: Long) {
            Timber.d("on country selected")
            coroutineScope.launch(Dispatchers.Main) {
                stateAdapter.clear()
                cityAdapter.clear()
                progressBarStates.visibility = View.VISIBLE
                // The spinner's row id is used as the country id, so CountryAdapter's item ids
                // have to be country ids.
                val states = provider.loadStates(id)
                with(stateAdapter) {
                    setNotifyOnChange(false)
                    clear()
                    setNotifyOnChange(true)
                    addAll(states)
                }
                progressBarStates.visibility = View.GONE
                if (states.isNotEmpty()) {
                    // Selecting row 0 fires stateItemSelectedListener, which in turn reloads the
                    // cities.
                    spinnerStates.setSelection(0)
                }
            }
        }

        override fun onNothingSelected(adapter: AdapterView<*>?) {}
    }

    /**
     * Every call is made from coroutines on Dispatchers.Main, so implementations that do slow work
     * have to switch context themselves.
     */
    interface Provider {
        suspend fun loadCountries(): List<Country>
        suspend fun loadStates(countryId: Long): List<State>
        suspend fun loadCities(stateId: Long): List<City>
    }

    private class SelectedCityObserver(
        initialValue: City?, private val view: CitySelectorView
    ) :
        ObservableProperty<City?>(initialValue) {
        override fun afterChange(
            property: KProperty<*>, oldValue: City?, newValue: City?
        ) {
            // Null assignments are not reported. A non-null value is reported even when it equals
            // the old one.
            newValue?.also { view.citySelectedListener?.invoke(newValue) }

        }
    }
}
