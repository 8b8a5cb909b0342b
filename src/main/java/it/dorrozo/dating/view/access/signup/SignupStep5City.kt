/*
 * Signup step 5 picks the user's city from a server-backed autocomplete list. Each edit of the
 * text goes into queryLiveData, which the presenter reads through CityListView.getQueryLiveData.
 * The presenter reports a loading/error state that drives the progress indicator and snackbar, and
 * hands results back through showCities. The view model's city is set only by picking an entry
 * from the list, and any later edit clears it, so Next goes on only with a city picked after the
 * last edit or one restored from before. The text watcher is attached only between onResume and
 * onPause.
 */
package it.dorrozo.dating.view.access.signup

import android.os.Bundle
import android.view.View

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer

import com.selneria.app.R
import it.dorrozo.dating.model.City
import it.dorrozo.dating.net.ApiService
import it.dorrozo.dating.storage.KeyValueStore
import it.dorrozo.dating.util.CitySearchState
import androidx.lifecycle.lifecycleScope
import it.dorrozo.dating.util.ToolbarUtils
import it.dorrozo.dating.util.showErrorSnackbar
import it.dorrozo.dating.view.custom.CityListView
import it.dorrozo.dating.view.custom.ServerCityAutocompletePresenter
import it.dorrozo.dating.view.custom.TextWatcherFactory
import kotlinx.android.synthetic.main.fragment_signup_step5_city.*
import org.koin.android.ext.android.get

class SignupStep5City : SignupStepFragmentV2(R.layout.fragment_signup_step5_city), CityListView {

    override val stepIndex = 5

    override val progressBar get() = progressBarStep

    /**
     * Latest query text; the presenter reads it through getQueryLiveData.
     */
    private val queryLiveData = MutableLiveData<CharSequence>()

    private val queryWatcher = TextWatcherFactory.create {
        queryLiveData.value = it

        // clear previous selection
        clearSelectedCity()
    }

    private fun listenForCitySelection() {
        citySelectorView.onCitySelectedListener = ::selectCity
    }

    /**
     * Created in onViewCreated because it needs the view lifecycle's coroutine scope; any use
     * before that throws.
     */
    private lateinit var cityAutocompletePresenter: ServerCityAutocompletePresenter

    private fun observeCityAutocomplete() {
        cityAutocompletePresenter.state.observe(viewLifecycleOwner, Observer {
            if (it != null) {
                // Null states are ignored; any state other than LOADING hides progress, and only
                // ERROR also shows the generic error snackbar.
                when {
                    it == CitySearchState.LOADING -> {
                        // showing the progress indicator
                        citySelectorView.showProgress()
                    }
                    else -> {
                        // hiding the progress indicator
                        citySelectorView.hideProgress()
                        if (it == CitySearchState.ERROR) {
                            showErrorSnackbar(root, getString(R.string.error_generic_text))
                        }
                    }
                }
            }
        })
    }

    /**
     * Submitting city selected by the user.
     */
    private fun submitSelectedCity() {
        // Null after any edit of the text, so the user must pick an entry from the list again.
        when (viewModel.city) {
            null -> citySelectorView.showInvalidCityError()
            else -> navigateNext()
        }
    }

    /**
     * Clearing the selected city.
     */
    private fun clearSelectedCity() {
        // Writes only when a city is set, so an edit made with no selection leaves the view model
        // alone.
        viewModel.city?.let {
            viewModel.city = null
        }
    }

    private fun showSavedCity() {
        viewModel.city?.run {
            // showing the city name
            citySelectorView.text = name

            // showing the valid city state
            citySelectorView.showValidIcon()
        }
    }

    /**
     * The watcher is added after onViewCreated has filled in the saved city name, so that text
     * neither starts a query nor clears the restored city.
     */
    override fun onResume() {
        super.onResume()
        // adding the query watcher
        citySelectorView.addTextWatcher(queryWatcher)
    }

    /**
     * With the watcher removed, text changes while paused neither update the query nor clear the
     * selection.
     */
    override fun onPause() {
        super.onPause()
        // removing the query watcher
        citySelectorView.removeTextWatcher(queryWatcher)
    }

    override fun getQueryLiveData(): LiveData<CharSequence> {
        return queryLiveData
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        ToolbarUtils.setupToolbar(toolbarStep)

        cityAutocompletePresenter = ServerCityAutocompletePresenter(
            get<ApiService>(),
            get<KeyValueStore>(),
            viewLifecycleOwner.lifecycleScope,
            this
        )

        // The presenter follows the view lifecycle, and its scope is cancelled when the view is
        // destroyed, which ends its pending requests.
        viewLifecycleOwner.lifecycle.addObserver(cityAutocompletePresenter)
        observeCityAutocomplete()

        // showing the last stored city
        showSavedCity()

        // listening for city selection
        listenForCitySelection()

        btnNextStep.setOnClickListener {
            submitSelectedCity()
        }

        // focus in the edit text
        requestFocusOnView(citySelectorView.editText)
    }

    private fun selectCity(city: City) {
        citySelectorView.showValidIcon()
        viewModel.city = city
    }

    /**
     * Called by the presenter with search results, which go straight to the selector's list.
     */
    override fun showCities(list: List<City>) {
        citySelectorView.setCities(list)
    }
}
