/*
 * Turns a view's stream of typed queries into city suggestions, leaving the lookup to subclasses
 * through loadSuggestions. onResume attaches the query observer and onPause removes it, so the two
 * must be called in pairs. Each query cancels the previous job, and state goes to LOADING and then
 * to LOADED or ERROR.
 */
package it.dorrozo.dating.view.custom

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import it.dorrozo.dating.model.City
import it.dorrozo.dating.util.CitySearchState
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** A screen that is typed a city name into and shows the cities that match it. */
interface CityListView {
    fun getQueryLiveData(): LiveData<CharSequence>
    fun showCities(list: List<City>)
}

/**
 * While resumed, loads the suggestions for each query of [view] (a newer query cancels the
 * running load) and hands them to the view; [state] tells loading, loaded or error.
 */
abstract class CityAutocompletePresenter(private val scope: CoroutineScope, private val view: CityListView) {
    private val _state = MutableLiveData<CitySearchState>()
    val state: LiveData<CitySearchState> = _state
    private var job: Job? = null

    /**
     * Attached with observeForever, so the view's current query, if it has one, is delivered at
     * once on resume.
     */
    private val queryObserver = Observer<CharSequence> { query ->
        job?.cancel()
        job = scope.launch {
            // LiveData.setValue needs the main thread, so scope must run its coroutines there.
            _state.value = CitySearchState.LOADING
            try {
                view.showCities(loadSuggestions(query.toString()))
                _state.value = CitySearchState.LOADED
            } catch (e: Exception) {
                // Cancellation is rethrown so a superseded load neither shows cities nor reports
                // ERROR.
                if (e is CancellationException) throw e
                _state.value = CitySearchState.ERROR
            }
        }
    }

    abstract suspend fun loadSuggestions(query: String): List<City>

    fun onResume() = view.getQueryLiveData().observeForever(queryObserver)

    fun onPause() {
        view.getQueryLiveData().removeObserver(queryObserver)
        job?.cancel()
    }
}
