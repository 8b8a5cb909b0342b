/*
 * Turns an inflated AutoCompleteTextView into a city picker that reports the chosen City through
 * onCitySelectedListener. A city is chosen either by a click on a dropdown row or by
 * autoSelectCity, which the adapter observer registered in setCities runs on every data change.
 * The same observer shows the invalid-city error on invalidation, and the internal text watcher
 * clears the error and the end icon on each text change.
 */
package it.dorrozo.dating.view.custom

import android.content.Context
import android.database.DataSetObserver
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.selneria.app.R
import it.dorrozo.dating.ViewIds
import it.dorrozo.dating.model.City
import it.dorrozo.dating.util.ControlLevels
import it.dorrozo.dating.util.getControlLevel
import it.dorrozo.dating.util.inflate
import it.dorrozo.dating.util.setControlLevel
import timber.log.Timber

class CitySelectorViewV2 @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    /**
     * Looked up on every read, so it works only after the layout has been inflated in init.
     */
    private val autoCompleteTextView: AutoCompleteTextView
        get() = findViewById(ViewIds.autoCompleteTextView)

    var controlLevel: ControlLevels
        get() = autoCompleteTextView.getControlLevel()
        set(value) = autoCompleteTextView.setControlLevel(value)

    /**
     * Must be declared before init, which registers it, because property initializers and init
     * blocks run in source order.
     */
    private val textWatcher = TextWatcherFactory {
        clearError()
        clearEndIcon()
    }

    init {
        inflate(R.layout.view_city_selector_v2, true)
        autoCompleteTextView.addTextChangedListener(textWatcher)
        // Rows that are not City objects are ignored, so the listener only ever receives a City.
        autoCompleteTextView.setOnItemClickListener { parent, _, position, _ ->
            val city = parent.getItemAtPosition(position) as? City
            if (city != null) {
                onCitySelectedListener?.invoke(city)
            }
        }
    }

    var adapter: CityAdapter?
        get() = autoCompleteTextView.adapter as? CityAdapter
        set(value) {
            // Unlike setCities, this does not register adapterObserver, so an adapter set here
            // gets no auto-selection and no invalid-city error.
            autoCompleteTextView.setAdapter(value)
        }

    val editText: AutoCompleteTextView
        get() = autoCompleteTextView

    var text: CharSequence?
        get() = autoCompleteTextView.text
        set(value) {
            autoCompleteTextView.setText(value)
        }

    private fun clearError() {
        controlLevel = ControlLevels.VALID

        if (findViewById<TextView>(ViewIds.tvError).text != null) {
            findViewById<TextView>(ViewIds.tvError).text = null
        }
    }

    private fun clearEndIcon() {
        if (findViewById<ImageView>(ViewIds.ivEndIcon).drawable != null) {
            findViewById<ImageView>(ViewIds.ivEndIcon).setImageDrawable(null)
        }
    }

    fun showValidIcon() {
        findViewById<ImageView>(ViewIds.ivEndIcon).setImageResource(R.drawable.ic_check_green_24dp)
    }

    fun showProgress() {
        findViewById<ProgressBar>(ViewIds.autocompleteProgressBar).visibility = View.VISIBLE
    }

    fun hideProgress() {
        findViewById<ProgressBar>(ViewIds.autocompleteProgressBar).visibility = View.GONE
    }

    /**
     * Each call builds a fresh adapter, attaches the observer to it and opens the dropdown at
     * once.
     */
    fun setCities(cities: List<City>) {
        val cityAdapter = CityAdapter(context, cities)
        autoCompleteTextView.setAdapter(cityAdapter)
        cityAdapter.registerDataSetObserver(adapterObserver)
        autoCompleteTextView.showDropDown()
    }

    private val adapterObserver = object : DataSetObserver() {
        override fun onChanged() {
            autoSelectCity(autoCompleteTextView.text?.toString())
            Timber.tag("CITY").d("onChanged: count = ${adapter?.count}")
        }

        override fun onInvalidated() {
            Timber.tag("CITY").d("onInvalidated")
            showInvalidCityError()
        }
    }

    // Selects the only suggested city when the typed text matches its name
    private fun autoSelectCity(currentText: CharSequence?) {
        val cityAdapter = adapter

        if (currentText == null || cityAdapter == null) return

        Timber.tag("CITY").d("adapter.count: ${cityAdapter.count}; currentText: $currentText")

        // Example: the typed text is "rome" and only "Rome" is left, so the text becomes "Rome",
        // the cursor moves to 4 and the listener fires. Two matches select nothing.
        if (cityAdapter.count == 1) {
            val singleCity = cityAdapter.getItem(0)
            if (currentText.toString().equals(singleCity?.name, true)) {
                // Cannot throw here, because a null item has a null name and equals against null
                // is false.
                val name = singleCity!!.name
                // Passing false stops a new filter pass. The text watcher still fires and clears
                // the error and the icon.
                autoCompleteTextView.setText(name, false)
                autoCompleteTextView.dismissDropDown()
                autoCompleteTextView.setSelection(name.length)

                onCitySelectedListener?.invoke(singleCity)
            }
        }
    }

    /**
     * The next text change undoes both through the text watcher.
     */
    fun showInvalidCityError() {
        autoCompleteTextView.setControlLevel(ControlLevels.INVALID)
        findViewById<TextView>(ViewIds.tvError).setText(R.string.signup_validation_invalid_city)
    }

    var onCitySelectedListener: ((city: City) -> Unit)? = null

    fun addTextWatcher(textWatcher: TextWatcher) {
        autoCompleteTextView.addTextChangedListener(textWatcher)
    }

    fun removeTextWatcher(textWatcher: TextWatcher) {
        autoCompleteTextView.removeTextChangedListener(textWatcher)
    }
}
