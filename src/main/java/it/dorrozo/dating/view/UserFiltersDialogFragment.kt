/*
 * A dialog for editing radar search filters: a search gender, an age range, and either a chosen
 * city or a distance around the device's location. It shares a view model with its parent
 * fragment. On view creation it wires the slider, tab and button listeners, then fills the
 * controls once from the view model's current filters. Search reads the controls back and, in
 * distance mode, suspends for a location. It then builds a UserFilters, applies it and dismisses,
 * which also notifies an optional listener. Views are looked up through a per-instance cache that
 * is emptied in onDestroyView.
 */
package it.dorrozo.dating.view

import android.content.Context
import android.content.Intent
import android.location.Location
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewSwitcher
import androidx.appcompat.app.AlertDialog
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import com.google.android.material.slider.RangeSlider
import com.google.android.material.slider.Slider
import com.google.android.material.tabs.TabLayout
import com.selneria.app.R
import it.dorrozo.dating.ViewIds
import it.dorrozo.dating.location.LocationHelper
import it.dorrozo.dating.model.City
import it.dorrozo.dating.model.UserFilters
import it.dorrozo.dating.util.RequestStatus
import it.dorrozo.dating.view.custom.CitySelectorView
import it.dorrozo.dating.view.custom.CustomRadioGroup
import it.dorrozo.dating.view.custom.ProgressButton
import it.dorrozo.dating.view.helpers.FiltersListener
import it.dorrozo.dating.viewmodel.RadarViewModel
import kotlin.math.roundToInt
import kotlinx.coroutines.launch
import org.koin.android.ext.android.get
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.getViewModel
import timber.log.Timber

class UserFiltersDialogFragment : DialogFragment() {

    /**
     * The view model is scoped to the parent fragment, so this dialog and its parent work on the
     * same filters. requireParentFragment throws if the dialog was not added as a child fragment,
     * and the lazy delegate delays that lookup until first use.
     */
    private val filtersViewModel: RadarViewModel by lazy {
        val parent = requireParentFragment()
        parent.getViewModel<RadarViewModel>()
    }

    private val locationHelper: LocationHelper by inject()

    /**
     * Read through the cache on every access rather than stored, so it always reflects the current
     * view hierarchy.
     */
    private val citySelector: CitySelectorView
        get() = findCachedViewById(ViewIds.radarFilterCity) as CitySelectorView

    /**
     * Runs in the view lifecycle scope so the location request can suspend and stops if the view
     * is destroyed. Each early return leaves the dialog open and the view model untouched.
     */
    private fun search() {
        Timber.d("perform search")
        viewLifecycleOwner.lifecycleScope.launch {
            val searchGenderIndex = (findCachedViewById(ViewIds.rgSearchGender) as CustomRadioGroup).checkedChildIndex
            // This maps radio index 0/1/2 to searchGender 1/2/3. Keep it in step with the reverse
            // mapping in observeFilters.
            val searchGender = when (searchGenderIndex) {
                0 -> 1
                1 -> 2
                else -> 3
            }
            val switcher = findCachedViewById(ViewIds.radarFilterViewSwitcher) as ViewSwitcher
            // The tab position drives displayedChild (onTabSelected), so tab order must match the
            // switcher's child order for this check and for the tab selected in observeFilters.
            val useLocation = switcher.displayedChild == switcher.indexOfChild(findCachedViewById(ViewIds.radarFilterDistance))
            val city: City?
            val distance: Float
            // City mode ignores the distance slider and always stores 100.
            if (!useLocation) {
                city = citySelector.selectedCity
                if (city == null) {
                    Toast.makeText(requireContext(), R.string.error_city_not_selected, Toast.LENGTH_SHORT).show()
                    return@launch
                } else {
                    distance = 100f
                }
            } else {
                // Passing the fragment lets the permission and settings results reach the helper
                // through onRequestPermissionsResult and onActivityResult.
                val location: Location? = locationHelper.requestLocation(this@UserFiltersDialogFragment)
                // With no location the user gets an explanatory alert and can switch to city mode
                // or retry.
                if (location == null) {
                    showLocationUnavailableDialog(requireContext())
                    return@launch
                } else {
                    // The city is derived from the fix, and the distance comes from the slider, so
                    // both modes produce a non-null city.
                    city = City.createFromLocation(requireContext(), location)
                    val slider = findCachedViewById(ViewIds.sliderRadarFilterDistance) as Slider
                    distance = slider.value
                }
            }
            val ageSlider = findCachedViewById(ViewIds.sliderAgeInterval) as RangeSlider
            val valuesInterval = ageSlider.values
            // values holds one entry per thumb, lower thumb first.
            val fromAge = valuesInterval[0]
            val toAge = valuesInterval[1]
            // A top thumb at valueTo is shown as "∞" and stored as RadarViewModel.MAX_AGE.
            // Otherwise the value is rounded, so with thumbs at 24.6 and 41.2 below the maximum,
            // fromAge is 25 and toAge is 41.
            val filters = UserFilters(
                    city = city,
                    distance = distance.roundToInt(),
                    searchGender = searchGender,
                    useLocation = useLocation,
                    fromAge = fromAge.roundToInt(),
                    toAge = if (toAge == ageSlider.valueTo) RadarViewModel.MAX_AGE else toAge.roundToInt()
            )
            // applyFilters runs before dismiss, so the listener notified from dismiss sees the new
            // filters already applied.
            filtersViewModel.applyFilters(filters)
            dismiss()
        }
    }

    private fun observeFilters() {
        // Pushes the stored filters into the controls. This is the reverse of the reading done in
        // search.
        filtersViewModel.filters().observe(viewLifecycleOwner, object : Observer<UserFilters?> {
            override fun onChanged(userFilters: UserFilters?) {
                userFilters ?.let {
                    val switcher = findCachedViewById(ViewIds.radarFilterViewSwitcher) as ViewSwitcher
                    val shownViewId = if (it.useLocation) ViewIds.radarFilterDistance else ViewIds.radarFilterCity
                    // Selecting the tab fires onTabSelected, which moves the switcher. Reselecting
                    // the current tab does nothing, and the switcher is already showing that
                    // child.
                    val tabIndex = switcher.indexOfChild(findCachedViewById(shownViewId))
                    (findCachedViewById(ViewIds.radarFilterTabLayout) as TabLayout).getTabAt(tabIndex)?.select()
                    // Distances above 99 pin the slider at 100, so a stored 250 shows as 100 while
                    // 40 shows as 40.
                    if (userFilters.distance.toFloat() > 99) {
                        (findCachedViewById(ViewIds.sliderRadarFilterDistance) as Slider).value = 100f
                    } else {
                        (findCachedViewById(ViewIds.sliderRadarFilterDistance) as Slider).value = userFilters.distance.toFloat()
                    }
                    val radioGroup = findCachedViewById(ViewIds.rgSearchGender) as CustomRadioGroup
                    // Any unknown searchGender falls back to the first radio, the same as 1.
                    radioGroup.checkedChildIndex = when (userFilters.searchGender) {
                        1 -> 0
                        2 -> 1
                        3 -> 2
                        else -> 0
                    }
                    val ageSlider = findCachedViewById(ViewIds.sliderAgeInterval) as RangeSlider
                    // This clamp reverses the toAge mapping in search. With toAge 100 and valueTo 70, the
                    // thumb returns to 70 and the label shows "∞" again.
                    ageSlider.setValues(userFilters.fromAge.toFloat(), Math.min(userFilters.toAge.toFloat(), ageSlider.valueTo))
                    // The change listeners miss values equal to the layout's, so the labels are set here too.
                    updateAgeLabels(ageSlider.values[0], ageSlider.values[1])
                    updateDistanceLabel((findCachedViewById(ViewIds.sliderRadarFilterDistance) as Slider).value)
                    val cityProvider = get<CitySelectorView.Provider>()
                    // For a location-based filter, the selector starts from the view model's
                    // latest location city instead of the stored one.
                    val city = if (userFilters.city.isFromLocation) filtersViewModel.locationData().city else userFilters.city
                    // Provider and scope are set before load, which needs both to fetch cities.
                    citySelector.provider = cityProvider
                    citySelector.coroutineScope = viewLifecycleOwner.lifecycleScope
                    citySelector.load(city)
                    // The observer removes itself after the first non-null value, so a later
                    // update (e.g. from applyFilters in search) cannot overwrite the user's edits.
                    // Null values leave it attached.
                    filtersViewModel.filters().removeObserver(this)
                }
            }
        })
    }

    override fun dismiss() {
        super.dismiss()
        // The listener runs after every call to this dismiss(), including the one after
        // applyFilters in search.
        listener ?.onFiltersChanged()
    }

    /**
     * By this point the dialog and its window exist, so the window size can be set.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Full width, height wrapped to content.
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    /**
     * The OK button has no handler and only closes the alert, leaving the filters dialog open.
     */
    private fun showLocationUnavailableDialog(context: Context) {
        val builder = AlertDialog.Builder(context)
        builder.setTitle(R.string.user_filters_location_unavailable_title)
        builder.setMessage(R.string.user_filters_location_unavailable_message)
        builder.setPositiveButton(android.R.string.ok, null)
        builder.show()
    }

    /**
     * Stored in a plain field and read only by dismiss.
     */
    fun setFiltersListener(listener: FiltersListener?) {
        this.listener = listener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup ?, savedInstanceState: Bundle ?): View ? {
        // The enter transition waits until listeners and the filter observer are wired in
        // onViewCreated.
        postponeEnterTransition()
        // attachToRoot is false because the fragment attaches the returned view itself.
        return inflater.inflate(R.layout.dialog_search_filters, container, false)
    }

    /**
     * Listeners are registered before observeFilters, so tab selection and slider values set by
     * the observer also move the switcher and refresh the labels.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle ?) {
        val scrollView = findCachedViewById(ViewIds.radarFilterScrollView) as NestedScrollView
        scrollView.isNestedScrollingEnabled = false
        val ageIntervalSlider = findCachedViewById(ViewIds.sliderAgeInterval) as RangeSlider
        ageIntervalSlider.addOnChangeListener(object : RangeSlider.OnChangeListener {
            override fun onValueChange(slider: RangeSlider, value: Float, fromUser: Boolean) {
                updateAgeLabels(slider.values[0], slider.values[1])
            }
        })
        val distanceSlider = findCachedViewById(ViewIds.sliderRadarFilterDistance) as Slider
        distanceSlider.addOnChangeListener(object : Slider.OnChangeListener {
            override fun onValueChange(slider: Slider, value: Float, fromUser: Boolean) = updateDistanceLabel(value)
        })
        val tabLayout = findCachedViewById(ViewIds.radarFilterTabLayout) as TabLayout
        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                val switcher = findCachedViewById(ViewIds.radarFilterViewSwitcher) as ViewSwitcher
                // The tab position is used directly as the child index.
                switcher.displayedChild = tab.position
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {
            }

            override fun onTabReselected(tab: TabLayout.Tab) {
            }
        })
        (findCachedViewById(ViewIds.btnRadarSearch) as ProgressButton).setOnClickListener {
            search()
        }
        observeFilters()
        startPostponedEnterTransition()
        // The search button spins only while the helper reports LOADING. Any other status,
        // including null, stops it.
        locationHelper.status().observe(viewLifecycleOwner, object : Observer<RequestStatus?> {
            override fun onChanged(status: RequestStatus?) {
                if (status != null && status == RequestStatus.LOADING) {
                    (findCachedViewById(ViewIds.btnRadarSearch) as ProgressButton).startLoading()
                } else {
                    (findCachedViewById(ViewIds.btnRadarSearch) as ProgressButton).stopLoading()
                }
            }
        })
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // The helper returns true when it consumed the request code. Otherwise the default
        // handling runs.
        if (!locationHelper.onRequestPermissionsResult(requestCode, permissions, grantResults)) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent ?) {
        // Same delegation as for permissions. This covers the result of the location settings
        // screen that the helper may start.
        if (!locationHelper.onActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * The raw float goes to the template, so any rounding depends on that string's format.
     */
    private fun updateDistanceLabel(value: Float) {
        (findCachedViewById(ViewIds.tvRadarFilterDistance) as TextView).text = getString(R.string.template_distance, value)
    }

    /**
     * Both arguments are nullable so a missing value just leaves its label as it was. The maximum
     * label shows "∞" only at valueTo, so with valueTo 70, 32.4 shows "32" and 70 shows "∞".
     */
    private fun updateAgeLabels(minValue: Float?, maxValue: Float?): Unit {
        minValue ?.let {
            (findCachedViewById(ViewIds.tvAgeIntervalMin) as TextView).text = it.roundToInt().toString()
        }
        maxValue ?.let {
            (findCachedViewById(ViewIds.tvAgeIntervalMax) as TextView).text = if (it < (findCachedViewById(ViewIds.sliderAgeInterval) as RangeSlider).valueTo) it.roundToInt().toString() else "\u221e"
        }
    }

    /**
     * Empties the cache without discarding the map, so later lookups refill it from the current
     * view.
     */
    fun clearViewCache() {
        viewCache?.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cleared after super so the next view hierarchy is looked up fresh instead of reusing
        // destroyed views.
        clearViewCache()
    }

    // Looks up views once and keeps them until the view hierarchy is destroyed
    fun findCachedViewById(id: Int): View? {
        // The map is created lazily on the first lookup.
        if (viewCache == null) {
            viewCache = HashMap()
        }
        var view = viewCache!![id]
        if (view == null) {
            // Before the view exists or after it is destroyed, this returns null without caching
            // anything.
            val root = getView() ?: return null
            view = root.findViewById(id)
            // A missing id caches null, which the null check above treats as a miss and looks up
            // again.
            viewCache!![id] = view
        }
        return view
    }

    /**
     * Notified once per dismiss call. It may stay null.
     */
    private var listener: FiltersListener? = null

    /**
     * Keyed by view id. It stays null until the first lookup and is emptied when the view is
     * destroyed.
     */
    private var viewCache: HashMap<Int, View?>? = null
}
