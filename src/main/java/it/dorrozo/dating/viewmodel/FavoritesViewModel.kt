/*
 * Keeps the favourites cached in Room in step with the server: data maps the cached rows to
 * presenters, and refresh makes the cache match the server's list before reporting through state.
 */
package it.dorrozo.dating.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import it.dorrozo.dating.model.FavoriteUser
import it.dorrozo.dating.model.room.FavoriteUserDao
import it.dorrozo.dating.net.ApiError
import it.dorrozo.dating.net.ApiService
import it.dorrozo.dating.net.ApiSuccess
import it.dorrozo.dating.net.apiCall
import it.dorrozo.dating.interaction.InteractionRepository
import kotlinx.coroutines.launch

/** The favourite users, kept in the local cache and refreshed from the server. */
class FavoritesViewModel(
    private val api: ApiService,
    private val favorites: FavoriteUserDao,
    private val interactions: InteractionRepository
) : ViewModel() {

    val data: LiveData<List<UserPresenter>> = Transformations.map(favorites.getFavorites()) { it.map(::UserPresenter) }

    private val loadState = MutableLiveData<Resource<Unit>>()
    /** How the last refresh went. */
    val state: LiveData<Resource<Unit>> = loadState

    init {
        refresh()
    }

    fun refresh() {
        loadState.value = Resource.loading()
        viewModelScope.launch {
            loadState.value = when (val result = apiCall(api) { getFavorites() }) {
                is ApiSuccess -> {
                    val ids = result.data.map { it.id }.toSet()
                    // Favourites shown now but missing from the server's answer are toggled off.
                    // For example, cached ids 1, 2, 3 against a server list of 2, 3 toggle off
                    // only 1. Nothing is toggled off while data holds no value yet.
                    data.value.orEmpty().filter { it.user.id !in ids }.forEach { favorites.toggle(it.user.id, false) }
                    // Every favourite the server lists is written back, including ones already
                    // cached.
                    result.data.forEach { favorites.insert(FavoriteUser(it, true)) }
                    Resource.success(Unit)
                }
                is ApiError -> Resource.error(result.exception)
            }
        }
    }

    suspend fun postLike(presenter: UserPresenter) = interactions.interact(presenter.user.id, 1)
}
