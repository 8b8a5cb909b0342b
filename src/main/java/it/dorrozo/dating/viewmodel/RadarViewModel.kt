/*
 * Pages through other users who match the search filters, for the radar or the match deck. The
 * filters live in two places: userFilters feeds the toolbar summary, and search drives the lists.
 * Each value set on search, by updateLocation or applyFilters, makes both userList and users
 * switch to a new LivePagedListBuilder over a fresh Factory. Each factory creates a UserDataSource
 * that calls the API on the paging thread, posts load states to initialLoadState or loadMoreState,
 * and is remembered in dataSource so refresh can invalidate it. No list appears until
 * updateLocation or applyFilters has set search.
 */
package it.dorrozo.dating.viewmodel

import android.app.Application
import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import androidx.paging.DataSource
import androidx.paging.LivePagedListBuilder
import androidx.paging.PageKeyedDataSource
import androidx.paging.PagedList
import com.selneria.app.R
import it.dorrozo.dating.interaction.ActionResult
import it.dorrozo.dating.interaction.ActionSuccess
import it.dorrozo.dating.interaction.InteractionRepository
import it.dorrozo.dating.interaction.handle
import it.dorrozo.dating.interaction.isLimitReached
import it.dorrozo.dating.location.LocationHelper
import it.dorrozo.dating.model.City
import it.dorrozo.dating.model.SessionUser
import it.dorrozo.dating.model.User
import it.dorrozo.dating.model.UserFilters
import it.dorrozo.dating.model.UserSearchRequest
import it.dorrozo.dating.net.ApiError
import it.dorrozo.dating.net.ApiService
import it.dorrozo.dating.net.ApiSuccess
import it.dorrozo.dating.net.apiCall
import it.dorrozo.dating.session.SessionManager
import it.dorrozo.dating.util.map
import it.dorrozo.dating.view.custom.FilterToolbarContent
import kotlinx.coroutines.runBlocking

/**
 * Other users found with the user's search filters, page by page: for the radar ([searchType] 0)
 * or the match deck (1, users not yet liked or passed). The filters start as the session's and
 * change through [applyFilters]; in "my location" mode the device location replaces their place.
 */
class RadarViewModel(
    private val searchType: Int,
    private val pageSize: Int,
    private val app: Application,
    private val api: ApiService,
    private val session: SessionManager,
    private val interactions: InteractionRepository
) : ViewModel() {

    /**
     * Starts with the session user's filters, or null when there is no session user; a null makes
     * updateLocation return without searching.
     */
    private val userFilters = MutableLiveData<UserFilters?>(session.currentUser()?.userFilters)
    /**
     * Empty until the first search. Every value, even one equal to the last, builds new paged
     * lists, because switchMap gets a new LiveData from the builder each time.
     */
    private val search = MutableLiveData<UserFilters>()
    /**
     * Set by Factory.create to the newest source of whichever list created one last; refresh
     * invalidates only that source.
     */
    private var dataSource: DataSource<*, *>? = null
    private var initialData = false
    /**
     * The first load asks for one page, and without placeholders the list holds only users that
     * were actually loaded.
     */
    private val config = PagedList.Config.Builder().setPageSize(pageSize).setInitialLoadSizeHint(pageSize)
        .setEnablePlaceholders(false).build()

    /** The first page's load. */
    val initialLoadState = MutableLiveData<Resource<List<User>>>()

    /** The load of the pages after the first (success with no users while none is due). */
    val loadMoreState = MutableLiveData<Resource<List<User>>>()

    /** The summary of the filters for the filter toolbar. */
    val filters: LiveData<FilterToolbarContent> = userFilters.map { it?.let(::summary) ?: FilterToolbarContent("", "") }

    /**
     * Wraps each User in a UserPresenter so a card can follow its like state. It is built on first
     * read, then switched to a new paged list on each search.
     */
    val userList: LiveData<PagedList<UserPresenter>> by lazy {
        Transformations.switchMap(search) { LivePagedListBuilder(Factory(it).map(::UserPresenter), config).build() }
    }

    /**
     * A second, separate paged list over the same search. It has its own factories, data sources
     * and API calls, and posts to the same load-state LiveData.
     */
    private val users: LiveData<PagedList<User>> by lazy {
        Transformations.switchMap(search) { LivePagedListBuilder(Factory(it), config).build() }
    }

    fun userListData(): LiveData<PagedList<User>> = users

    fun filters(): LiveData<UserFilters?> = userFilters

    /** The user's own place, shown by the city selector while the filters follow the location. */
    fun locationData(): SessionUser = session.accountInfo()

    /** True when the list was already there before the last [updateLocation] (the screen came back). */
    fun hasInitialData() = initialData

    /** Starts the search once; in "my location" mode first asks [helper] for the location. */
    suspend fun updateLocation(fragment: Fragment, helper: LocationHelper) {
        // When search already holds filters, the lists already exist (the screen came back), so no
        // new search or location request is made.
        initialData = search.value != null
        if (initialData) return
        var filters = userFilters.value ?: return
        if (filters.useLocation) {
            // A null location keeps the filters' stored city. The filters are republished either
            // way.
            helper.requestLocation(fragment)?.let { filters = filters.copy(city = City.createFromLocation(app, it)) }
            userFilters.value = filters
        }
        // Setting search here starts the first paging.
        search.value = filters
    }

    /** A new search with [filters], kept in the session for the other search screens. */
    fun applyFilters(filters: UserFilters) {
        userFilters.value = filters
        // Kept in the session user so the other search screens read the same filters. With no
        // session user, only this screen's copy changes.
        session.currentUser()?.let { session.setUser(it.copy(userFilters = filters)) }
        // Reset so that hasInitialData reports a fresh list for this search.
        initialData = false
        search.value = filters
    }

    fun refresh() {
        // Invalidating makes the paged list ask its factory for a new UserDataSource with the same
        // filters, so shownIds starts empty and the first page is fetched again. Before the first
        // search dataSource is null and nothing happens.
        dataSource?.invalidate()
    }

    /** Likes the user of [presenter]; the card shows it once the server took it. */
    suspend fun match(presenter: UserPresenter): ActionResult = interactions.interact(presenter.user.id, 1).also {
        handle(it)
        if (it is ActionSuccess && !isLimitReached(it)) presenter.setLiked()
    }

    private fun summary(filters: UserFilters): FilterToolbarContent {
        val genders = app.resources.getStringArray(R.array.radar_search_genders)
        // searchGender is a 1-based index into the string array, so code 1 takes entry 0. A code
        // outside the array falls back to the last entry.
        val gender = genders.getOrElse(filters.searchGender - 1) { genders.last() }
        // An upper age at or above MAX_AGE shows as the infinity sign, e.g. 100 gives ∞ while 45
        // stays 45.
        val toAge = if (filters.toAge >= MAX_AGE) "\u221e" else filters.toAge.toString()
        return FilterToolbarContent(app.getString(R.string.radar_filter_summary, gender, filters.fromAge, toAge), filters.city.name)
    }

    private inner class Factory(private val filters: UserFilters) : DataSource.Factory<Int, User>() {
        /**
         * Each create, the first one and the one after each invalidate, records the new source for
         * refresh.
         */
        override fun create(): DataSource<Int, User> = UserDataSource(filters).also { dataSource = it }
    }

    /** Pages of users; each next page leaves out the users already shown. */
    private inner class UserDataSource(private val filters: UserFilters) : PageKeyedDataSource<Int, User>() {
        /**
         * Ids of every user this source has received, sent with each request so the server leaves
         * them out. A new source starts with none.
         */
        private val shownIds = mutableListOf<Long>()

        /**
         * Blocks the paging thread for the call. Returns the page, or null on an API error after
         * posting that error to state.
         */
        private fun fetch(state: MutableLiveData<Resource<List<User>>>): List<User>? {
            state.postValue(Resource.loading())
            // toList sends a snapshot of the ids shown so far.
            val request = UserSearchRequest(filters.toRequestFilters(), searchType, pageSize, shownIds.toList())
            return when (val result = runBlocking { apiCall(api) { searchUsers(request) } }) {
                is ApiSuccess -> result.data.also {
                    // Ids are added only for a successful page.
                    shownIds += it.map(User::id)
                    state.postValue(Resource.success(it))
                }
                is ApiError -> null.also { state.postValue(Resource.error(result.exception)) }
            }
        }

        override fun loadInitial(params: LoadInitialParams<Int>, callback: LoadInitialCallback<Int, User>) {
            // A failed first load is treated as an empty page: the list ends with no users and
            // initialLoadState holds the error.
            val users = fetch(initialLoadState).orEmpty()
            // There is no previous page. The next key is 1 only if the first page had users, so an
            // empty first page ends the list. The key never reaches the request; only shownIds
            // tell pages apart.
            callback.onResult(users, null, if (users.isEmpty()) null else 1)
            // Reset to success with no users, so a load-more state from an earlier source does not
            // linger.
            loadMoreState.postValue(Resource.success(emptyList()))
        }

        override fun loadAfter(params: LoadParams<Int>, callback: LoadCallback<Int, User>) {
            // On error the callback is not called, and loadMoreState holds the error.
            val users = fetch(loadMoreState) ?: return
            // An empty page ends paging; otherwise the key counts up, 1 then 2 and so on.
            callback.onResult(users, if (users.isEmpty()) null else params.key + 1)
        }

        /**
         * Never needed, since loadInitial gives no previous key.
         */
        override fun loadBefore(params: LoadParams<Int>, callback: LoadCallback<Int, User>) {}
    }

    companion object {
        /** The age sent for "no upper limit". */
        const val MAX_AGE = 100
    }
}
