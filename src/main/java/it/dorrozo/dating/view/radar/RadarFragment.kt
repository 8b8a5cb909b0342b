/*
 * Shows nearby users from RadarViewModel in a grid, with a filter toolbar, swipe-to-refresh, an
 * empty view and a scroll position that survives view recreation. onViewCreated wires the parts in
 * a fixed order: the image loader, then the filters controller, then one adapter shared by the
 * RecyclerView, the empty-view state, the scroll restorer and the list observer. Views are fetched
 * through findCachedView, a per-id map filled from the current view and cleared in onDestroyView.
 * savedListState carries the grid's layout state from onDestroyView to the first top insert of the
 * next view. Permission and activity results go to LocationHelper first.
 */
package it.dorrozo.dating.view.radar

import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.view.View
import android.widget.FrameLayout

import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.selneria.app.R

import it.dorrozo.dating.ViewIds
import it.dorrozo.dating.interaction.ActionSuccess
import it.dorrozo.dating.interaction.isLimitReached
import it.dorrozo.dating.databinding.RadarEmptyViewBinding
import it.dorrozo.dating.location.LocationHelper
import it.dorrozo.dating.media.ImageLoader
import it.dorrozo.dating.util.Feature
import it.dorrozo.dating.util.map
import it.dorrozo.dating.view.FeatureDialog
import it.dorrozo.dating.view.NavActions
import it.dorrozo.dating.view.RadarUserListAdapter
import it.dorrozo.dating.view.UserClickType
import it.dorrozo.dating.view.UserListAdapter
import it.dorrozo.dating.view.custom.CollectionStatusLayout
import it.dorrozo.dating.view.custom.FilterToolbar
import it.dorrozo.dating.view.custom.GridSpacingDecoration
import it.dorrozo.dating.view.helpers.ListStateManager
import it.dorrozo.dating.view.helpers.FiltersListener
import it.dorrozo.dating.viewmodel.RadarViewModel
import it.dorrozo.dating.viewmodel.UserPresenter

import java.util.HashMap

import kotlinx.coroutines.launch

import org.koin.android.ext.android.get
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.parameter.parametersOf
import org.jetbrains.anko.dip

class RadarFragment : Fragment(R.layout.fragment_radar) {
    /** One loader for each view, bound to that view's lifecycle: set in onViewCreated. */
    private lateinit var imageLoader: ImageLoader

    /**
     * Koin builds the view model with the values 0 and 12 passed as its parameters.
     */
    private val viewModel: RadarViewModel by viewModel { parametersOf(0, 12) }

    private val locationHelper: LocationHelper by inject()

    /**
     * Built in setupToolbar and released and nulled in onDestroyView, so the null-safe calls
     * elsewhere do nothing between views.
     */
    private var controller: FiltersListener? = null
    /**
     * Kept on the fragment, which outlives its views, so the state saved for one view can be
     * applied to the next one.
     */
    private var savedListState: Parcelable? = null

    private fun setupToolbar() {
        // Must run before bindEmptyView, which hands this controller to the empty view's binding.
        controller = FiltersListener(
            fragmentManager = childFragmentManager,
            filterContainer = findCachedView<FrameLayout>(ViewIds.container)!!,
            coordinator = findCachedView<CoordinatorLayout>(ViewIds.radarCoordinator)!!,
            toolbar = findCachedView<FilterToolbar>(ViewIds.radarFilterToolbar)!!
        )

        findCachedView<FilterToolbar>(ViewIds.radarFilterToolbar)!!.onToggleClickListener = { controller?.toggle() }
        // Bound to the view lifecycle, so filter updates stop reaching a destroyed toolbar.
        findCachedView<FilterToolbar>(ViewIds.radarFilterToolbar)!!.observe(viewLifecycleOwner, viewModel.filters)
    }

    private fun setupSwipeRefresh() {
        findCachedView<CollectionStatusLayout>(ViewIds.collectionStatusLayout)!!
            .swipeRefreshView
            .setOnRefreshListener { viewModel.refresh() }
    }

    private fun createCombinedFlag(): LiveData<Boolean> {
        val firstFetched = viewModel.initialLoadState.map { it.isSuccess() }
        val hasContent = viewModel.loadMoreState.map { it.isSuccess() }

        return CombinedFlagLiveData(firstFetched, hasContent)
    }

    private fun createAdapter(): UserListAdapter {
        val firstFetchedAndHasContentFlag = createCombinedFlag()

        return RadarUserListAdapter(
            viewLifecycleOwner = viewLifecycleOwner,
            firstFetchedAndHasContentFlag = firstFetchedAndHasContentFlag,
            imageLoader = imageLoader,
            onItemClick = ::onRadarUserClickListener
        )
    }

    override fun onDestroyView() {
        // Read before clearViewCache runs; the !! throws if no RecyclerView with this id exists.
        savedListState = findCachedView<RecyclerView>(ViewIds.recyclerView)!!.layoutManager?.onSaveInstanceState()
        controller?.release()
        controller = null
        super.onDestroyView()
        // Drops views of the old hierarchy so the next view's lookups find fresh instances.
        clearViewCache()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Assigned first because createAdapter reads this lateinit field and would throw if it
        // were unset.
        imageLoader = get { parametersOf(viewLifecycleOwner) }
        setupToolbar()

        createAdapter().let { adapter ->
            setupRecyclerView(adapter)
            bindEmptyView(adapter)
            restoreScrollPosition(adapter)
            setupSwipeRefresh()
            observeUserList(adapter)
        }
    }

    private fun bindEmptyView(adapter: UserListAdapter) {
        // The empty view is inflated with the controller from setupToolbar and then set on the
        // status layout.
        RadarEmptyViewBinding.inflate(layoutInflater).also {
            it.setFiltersController(controller)
            findCachedView<CollectionStatusLayout>(ViewIds.collectionStatusLayout)!!.emptyView = it.root
        }

        ListStateManager(findCachedView<CollectionStatusLayout>(ViewIds.collectionStatusLayout)!!)
            .bind(adapter, viewLifecycleOwner, viewModel.initialLoadState)
    }

    private fun setupRecyclerView(adapter: UserListAdapter) {
        findCachedView<RecyclerView>(ViewIds.recyclerView)!!.adapter = adapter

        (findCachedView<RecyclerView>(ViewIds.recyclerView)!!.layoutManager as GridLayoutManager).apply {
            spanSizeLookup = FooterSpanSizeLookup(adapter)

            // Runs on each new view's RecyclerView, so decorations do not pile up; 8dp becomes
            // pixels for the current screen density.
            findCachedView<RecyclerView>(ViewIds.recyclerView)!!.addItemDecoration(
                GridSpacingDecoration(
                    spacingPx = findCachedView<RecyclerView>(ViewIds.recyclerView)!!.context.dip(8),
                    spanCount = spanCount
                )
            )
        }
    }

    // When items arrive at the top, restore the saved scroll state or jump to the first item.
    private fun restoreScrollPosition(adapter: UserListAdapter) {
        // Example: after the view is recreated, the first submitList inserts at 0 and the saved
        // state is restored; a later refresh inserting at 0 scrolls to the top.
        adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
                if (positionStart == 0) {
                    val state = savedListState
                    if (state != null) {
                        findCachedView<RecyclerView>(ViewIds.recyclerView)?.layoutManager?.onRestoreInstanceState(state)
                        // Restored once; later inserts at the top (a refresh) jump to the first item.
                        savedListState = null
                    } else {
                        // positionStart is 0 on this branch, so this scrolls to the first item.
                        findCachedView<RecyclerView>(ViewIds.recyclerView)?.scrollToPosition(positionStart)
                    }
                }
            }
        })
    }

    private fun observeUserList(adapter: UserListAdapter) {
        // The block starts once the view lifecycle reaches CREATED and is cancelled when the view
        // is destroyed.
        viewLifecycleOwner.lifecycleScope.launchWhenCreated {
            // Runs before the inner launch, so the list observer is attached only after this call
            // returns.
            viewModel.updateLocation(this@RadarFragment, locationHelper)

            launch {
                // Each new list also closes the filter panel if it is open, so new results are not
                // hidden behind it.
                viewModel.userList.observe(viewLifecycleOwner::getLifecycle, Observer { users ->
                    adapter.submitList(users)

                    controller?.let {
                        if (it.isOpen()) it.toggle()
                    }
                })
            }
        }
    }

    private fun onRadarUserClickListener(presenter: UserPresenter, type: UserClickType) {
        when (type) {
            UserClickType.CHAT -> {
                val action = NavActions.chatAction(presenter.user)

                // Any exception from navigate is discarded, so a navigation the current
                // destination does not allow, such as a second quick tap, does not crash.
                runCatching {
                    findNavController().navigate(action)
                }
            }

            UserClickType.PROFILE -> {
                val action = NavActions.profileAction(presenter.user)

                runCatching {
                    findNavController().navigate(action)
                }
            }

            UserClickType.MATCH -> {
                // Tied to the view lifecycle, so a match still running when the view is destroyed
                // is cancelled and shows no dialog.
                viewLifecycleOwner.lifecycleScope.launch {
                    val state = viewModel.match(presenter)

                    when {
                        // Only a like refused for the reached limit shows the dialog; other
                        // results show nothing here.
                        state is ActionSuccess && isLimitReached(state) -> {
                            // If the fragment is no longer attached, activity is null and no
                            // dialog is shown.
                            activity?.let {
                                FeatureDialog(
                                    activity = it,
                                    feature = Feature.UNLIMITED_MATCH
                                ).show()
                            }
                        }
                    }
                }
            }
        }
    }

    // The last item (footer) spans both columns.
    private class FooterSpanSizeLookup(private val adapter: UserListAdapter) : GridLayoutManager.SpanSizeLookup() {
        override fun getSpanSize(position: Int): Int {
            // Example: with 13 items, position 12 takes span 2 and positions 0 to 11 take 1; with
            // no items, itemCount - 1 is -1 and matches no position.
            return if (position == adapter.itemCount - 1) {
                2
            } else {
                1
            }
        }
    }

    // Emits true only when the second source succeeds after the first one has.
    private class CombinedFlagLiveData(
        firstSource: LiveData<Boolean>,
        secondSource: LiveData<Boolean>
    ) : MediatorLiveData<Boolean>() {
        /**
         * Starts true, so until the first source reports, second-source updates yield their own
         * value.
         */
        private var firstFetched: Boolean = true

        /**
         * Only second-source updates emit. Example: the first source reports false, then the
         * second reports true, giving false; once the first source reports true, a later true
         * gives true.
         */
        init {
            addSource(firstSource) {
                it?.let { value ->
                    firstFetched = value
                }
            }

            addSource(secondSource) {
                // Null values are skipped. With firstFetched and hasContent both true the result
                // is true; any other pair gives false.
                it?.let { hasContent ->
                    value = firstFetched && hasContent
                }
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // LocationHelper returns true when it handled the result; otherwise the default handling
        // runs.
        if (!locationHelper.onRequestPermissionsResult(requestCode, permissions, grantResults)) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (!locationHelper.onActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Created on first lookup; entries can outlive the view until clearViewCache runs.
     */
    private var viewCache: HashMap<Int, View?>? = null

    @Suppress("UNCHECKED_CAST")
    fun <T : View> findCachedView(id: Int): T? {
        if (viewCache == null) {
            viewCache = HashMap()
        }

        // A null entry counts as not cached, so an id that was not found is searched again on each
        // call.
        var cachedView = viewCache!![id]

        if (cachedView == null) {
            // Returns null when there is no view, that is before onCreateView or after the view is
            // destroyed.
            val root = view ?: return null
            cachedView = root.findViewById(id)
            viewCache!![id] = cachedView
        }

        // Unchecked: asking for the wrong view type throws ClassCastException where the caller
        // uses the result.
        return cachedView as T?
    }

    fun clearViewCache() {
        viewCache?.clear()
    }
}
