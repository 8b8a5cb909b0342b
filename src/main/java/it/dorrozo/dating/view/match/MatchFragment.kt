/*
 * Shows a swipeable deck of users paged from RadarViewModel and sends a like or dislike
 * interaction for each swipe. When a successful result reports the limit reached, the swipe is
 * undone. onViewCreated wires the controls and status views, then updates the location and
 * observes the user list; every emitted PagedList rebuilds the SwipeController. onPreSwipe starts
 * the interaction as a Deferred before the card moves, and onSwipeResult either opens the match
 * screen or flushes that Deferred, which awaits it and then resets or undoes the deck.
 * currentIndex survives recreation through the saved-state Bundle and reselects the card that was
 * showing.
 */
package it.dorrozo.dating.view.match

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.observe
import androidx.navigation.fragment.findNavController
import androidx.paging.PagedList
import com.google.firebase.analytics.FirebaseAnalytics
import com.selneria.app.R
import com.selneria.app.R.id as Ids
import it.dorrozo.dating.analytics.AnalyticsEventNames
import it.dorrozo.dating.databinding.EmptyStateBinding
import it.dorrozo.dating.interaction.ActionResult
import it.dorrozo.dating.interaction.ActionSuccess
import it.dorrozo.dating.interaction.ActionType
import it.dorrozo.dating.interaction.InteractionRepository
import it.dorrozo.dating.interaction.handle
import it.dorrozo.dating.interaction.isLimitReached
import it.dorrozo.dating.location.LocationHelper
import it.dorrozo.dating.media.ImageLoader
import it.dorrozo.dating.model.User
import it.dorrozo.dating.util.Feature
import it.dorrozo.dating.util.UpdateCallback
import it.dorrozo.dating.view.FeatureDialog
import it.dorrozo.dating.view.NavActions
import it.dorrozo.dating.view.custom.FilterToolbar
import it.dorrozo.dating.view.helpers.ListStateManager
import it.dorrozo.dating.view.helpers.EmptyStateAdapter
import it.dorrozo.dating.view.helpers.FiltersListener
import it.dorrozo.dating.view.helpers.StatusOverlay
import it.dorrozo.dating.view.helpers.swipe.SwipeAdapter
import it.dorrozo.dating.view.helpers.swipe.SwipeCallbacks
import it.dorrozo.dating.view.helpers.swipe.SwipeController
import it.dorrozo.dating.view.helpers.swipe.SwipeListener
import it.dorrozo.dating.viewmodel.RadarViewModel
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import org.koin.android.ext.android.get
import org.koin.androidx.viewmodel.ext.android.getViewModel
import org.koin.core.parameter.parametersOf
import org.koin.core.qualifier.named
import timber.log.Timber

class MatchFragment : Fragment(R.layout.fragment_match), SwipeListener {

    // One loader for each view, bound to that view's lifecycle: set in onViewCreated.
    private lateinit var imageLoader: ImageLoader
    /**
     * These three resolve on first use; LazyThreadSafetyMode.NONE skips locking, so they must only
     * be read from the main thread, as every caller here is.
     */
    private val locationHelper: LocationHelper by lazy(LazyThreadSafetyMode.NONE) { get() }
    /**
     * Interactions go to the repository bound under the ActionType.INTEREST qualifier.
     */
    private val interactionRepository: InteractionRepository by lazy(LazyThreadSafetyMode.NONE) { get(named(ActionType.INTEREST)) }
    private val viewModel: RadarViewModel by lazy(LazyThreadSafetyMode.NONE) { getViewModel { parametersOf(1, 12) } }

    // Only successful loads update whether there are users to show
    private val matchEnabledData: MediatorLiveData<Boolean> by lazy {
        MediatorLiveData<Boolean>().apply {
            // Null, loading and failed states leave the value unchanged, so the empty state only
            // flips on fresh data: a successful empty page sets false, a non-empty one true.
            addSource(viewModel.initialLoadState) { status ->
                if (status != null && status.isSuccess()) {
                    value = status.data.isNotEmpty()
                }
            }
        }
    }
    private lateinit var statusViewsHolder: EmptyStateAdapter
    /**
     * Replaced for every emitted list and cleared in onDestroyView, so callers use ?. and become
     * no-ops without a view.
     */
    private var swipeController: SwipeController<User>? = null
    private var filterController: FiltersListener? = null
    /**
     * Deck position saved to the Bundle and reselected when a list with initial data arrives; it
     * is reset to 0 when the list starts empty.
     */
    private var currentIndex = 0
    /**
     * addWeakCallback keeps only a weak reference, so this field holds the callback strongly until
     * it fires once.
     */
    private var listObserver: PagedList.Callback? = null
    /**
     * Set by onPreSwipe and consumed at most once by flushPendingInteraction.
     */
    private var interactionJob: Deferred<ActionResult>? = null

    private fun flushPendingInteraction() {
        // The field is cleared before use so a second flush cannot await the same job again; with
        // no job the deck is simply reset.
        val interactionJob = interactionJob
        this.interactionJob = null
        if (interactionJob == null) {
            swipeController?.reset()
        } else {
            loadDependingOnInteraction(interactionJob)
        }
    }

    private fun observeUserList() {
        // The location update finishes before the list is observed, so the first query already
        // uses it.
        lifecycleScope.launch {
            viewModel.updateLocation(this@MatchFragment, locationHelper)
            launch {
                viewModel.userListData().observe(viewLifecycleOwner) {
                    it?.let(::onUserListChanged)
                }
            }
        }
    }

    private fun bindStatusViews() {
        val loadingView = ListStateManager.createLoadingView(
            requireView().findViewById(Ids.root),
            requireView().findViewById(Ids.dragView)
        )
        val progressOverlay = StatusOverlay(
            requireView().findViewById(Ids.root),
            requireView().findViewById(Ids.dragView)
        )
        val baseView = requireView().findViewById<View>(Ids.emptyView)
        statusViewsHolder =
            EmptyStateAdapter(baseView, loadingView, progressOverlay)
        // The count lambda reports 0 before any controller exists; the adapter fills all three
        // status roles of the manager.
        val manager = ListStateManager({ swipeController?.deck()?.getCount() ?: 0 },
            statusViewsHolder,
            statusViewsHolder,
            statusViewsHolder)
        // Bound to viewLifecycleOwner so the observer is dropped when the view is destroyed.
        viewModel.initialLoadState.observe(viewLifecycleOwner, manager)
    }

    private fun setUpControls() {
        filterController = FiltersListener(childFragmentManager,
            requireView().findViewById(Ids.container),
            requireView().findViewById(Ids.root),
            requireView().findViewById(Ids.matchFilterToolbar))
        val filterToolbar = requireView().findViewById<FilterToolbar>(Ids.matchFilterToolbar)
        filterToolbar.observe(viewLifecycleOwner, viewModel.filters)
        filterToolbar.onToggleClickListener = {
            filterController?.toggle()
        }
        // onPreSwipe runs before the swipe so the interaction job already exists when
        // onSwipeResult flushes it; -1 swipes left for dislike, 1 right for like.
        requireView().findViewById<ImageView>(Ids.ibDislike).setOnClickListener {
            onPreSwipe(false)
            swipeController?.swipe(direction = -1)
        }
        requireView().findViewById<ImageView>(Ids.ibLike).setOnClickListener {
            onPreSwipe(true)
            swipeController?.swipe(direction = 1)
        }
        // The buttons stay disabled until the adapter's onSwiped callback enables them.
        setActionButtonsClickable(false)
        EmptyStateBinding.bind(requireView().findViewById<View>(Ids.emptyView)).run {
            this.lifecycleOwner = viewLifecycleOwner
            // The empty-state layout reads matchEnabledData, which holds whether the last
            // successful load had users.
            this.emptyData = matchEnabledData
            this.filtersListener = filterController
        }
    }

    private fun setActionButtonsClickable(clickable: Boolean) {
        requireView().findViewById<ImageView>(Ids.ibLike).isClickable = clickable
        requireView().findViewById<ImageView>(Ids.ibDislike).isClickable = clickable
        requireView().findViewById<ImageView>(Ids.ibSendMessage).isClickable = clickable
    }

    private fun createSwipeListener(): SwipeCallbacks<User> {
        return object : SwipeCallbacks<User> {
            override fun onSwiped(item: User, position: Int) {
                // The guard matters because requireView would throw if the callback arrives after
                // the view is gone.
                currentIndex = position
                if (view != null) {
                    setActionButtonsClickable(true)
                    // The message listener is replaced on each call so it always opens the profile
                    // of the latest item.
                    requireView().findViewById<ImageView>(Ids.ibSendMessage)
                        .setOnClickListener {
                            val eventName = AnalyticsEventNames.messageClick.eventName()
                            get<FirebaseAnalytics>().logEvent(eventName, null)
                            val navDirections = NavActions.profileAction(item)
                            findNavController().navigate(navDirections)
                        }
                    statusViewsHolder.setEmptyVisible(false)
                }
            }

            /**
             * An exhausted deck disables the buttons and shows the empty state.
             */
            override fun onDeckEmpty() {
                if (view != null) {
                    setActionButtonsClickable(false)
                    statusViewsHolder.setEmptyVisible(true)
                }
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Releasing here and nulling both controllers keeps late callbacks from touching a
        // destroyed view.
        filterController?.release()
        filterController = null
        swipeController = null
    }

    private fun createSwipeController(userListData: PagedList<User>): SwipeController<User> {
        return SwipeController(lifecycleScope,
            requireView().findViewById(Ids.dragView),
            requireView().findViewById(Ids.okView),
            requireView().findViewById(Ids.noView),
            this,
            SwipeAdapter(userListData, imageLoader, createSwipeListener()))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        savedInstanceState?.let {
            // The key must match the one written in onSaveInstanceState.
            currentIndex = it.getInt("currentIndex")
            Timber.d("currentIndex = $currentIndex")
        } ?: Timber.d("no instance state")
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("currentIndex", currentIndex)
    }

    private fun onUserListChanged(userListData: PagedList<User>) {
        Timber.d("onchanged userListData")
        // Each new list gets a fresh controller over it, discarding the previous deck.
        swipeController = createSwipeController(userListData)
        if (viewModel.hasInitialData()) {
            Timber.d("has initial data. next index: %d", currentIndex)
            // An index of 0 needs no reselect; for example a restored 3 selects the fourth card
            // before the pending interaction is flushed.
            if (currentIndex > 0) {
                swipeController!!.deck().select(currentIndex)
            }
            flushPendingInteraction()
        } else {
            Timber.d("add weak callback")
            // An empty first list cannot hold the old position, so the deck starts over and
            // flushing waits for the first insert.
            currentIndex = 0
            listObserver = createInsertObserver(userListData)
            // An empty previous snapshot makes the first loaded page arrive as an onInserted call.
            userListData.addWeakCallback(emptyList<User>(), listObserver!!)
        }
        // A new list closes an open filter panel.
        if (filterController?.isOpen() == true) filterController?.toggle()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The order matters: setUpControls and bindStatusViews initialise statusViewsHolder, which
        // the swipe callbacks use once observeUserList builds the controller.
        imageLoader = get { parametersOf(viewLifecycleOwner) }
        setUpControls()
        bindStatusViews()
        observeUserList()
    }

    private fun createInsertObserver(userListData: PagedList<User>): PagedList.Callback {
        return object : UpdateCallback() {
            /**
             * One-shot: the first insertion flushes the pending interaction, then the callback
             * unregisters itself and drops the strong reference.
             */
            override fun onInserted(position: Int, count: Int) {
                Timber.d("onInserted: position=$position, count=$count")
                flushPendingInteraction()
                userListData.removeWeakCallback(this)
                listObserver = null
            }
        }
    }

    override fun onPreSwipe(yes: Boolean) {
        // Disabling the buttons blocks repeat taps while a swipe is in flight; with no current
        // card no job is stored and a later flush only resets the deck.
        setActionButtonsClickable(false)
        val current = swipeController?.deck()?.current()
        if (current != null) {
            interactionJob = lifecycleScope.async {
                // The repository receives 1 for a like and 0 for a dislike, and handle runs on the
                // result before it reaches the await.
                interactionRepository.interact(current.id, if (yes) 1 else 0).also { handle(it) }
            }
        }
    }

    override fun onSwipeResult(yes: Boolean) {
        Timber.d("yes: $yes")
        val current = swipeController?.deck()?.current()
        // A like on a card with isMatch advances currentIndex past it and opens the match screen;
        // the job stays stored until a later flush, such as the one in onUserListChanged when a
        // list is next delivered.
        if (yes && current != null && current.isMatch) {
            currentIndex++
            val navDirections = NavActions.toMatch(current)
            findNavController().navigate(navDirections)
        } else {
            flushPendingInteraction()
        }
    }

    private fun loadDependingOnInteraction(interactionJob: Deferred<ActionResult>) {
        lifecycleScope.launch {
            // Awaiting inside lifecycleScope cancels this continuation if the fragment is
            // destroyed first.
            val result = interactionJob.await()
            // Only a successful result that reached the limit undoes the swipe and shows the
            // feature dialog. Any other result, including a failure, resets the deck.
            if (result is ActionSuccess && isLimitReached(result)) {
                // The dialog needs an attached activity, and the buttons are re-enabled only while
                // a view exists.
                activity?.let {
                    FeatureDialog(it, Feature.UNLIMITED_MATCH).show()
                }
                swipeController?.undoSwipe()
                if (view != null) {
                    setActionButtonsClickable(true)
                }
            } else {
                swipeController?.reset()
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray,
    ) {
        // The helper reports whether it consumed the request; only unhandled codes go to the
        // superclass.
        if (!locationHelper.onRequestPermissionsResult(requestCode, permissions, grantResults)) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Same delegation for activity results the location helper does not claim.
        if (!locationHelper.onActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }
}
