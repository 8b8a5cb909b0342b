/*
 * Shows notifications from Room and keeps them in step with the server. load replaces the whole
 * cache with the server's list and then runs its follow-up. delete, clearAll and answer change the
 * cache at once and hand the server side to WorkManager jobs.
 */
package it.dorrozo.dating.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import it.dorrozo.dating.model.Notification
import it.dorrozo.dating.model.room.NotificationDao
import it.dorrozo.dating.model.wm.AnswerPrivatePicsRequestWork
import it.dorrozo.dating.model.wm.DeleteAllNotifsWork
import it.dorrozo.dating.model.wm.DeleteOneNotifWork
import it.dorrozo.dating.model.wm.MarkNotifsAsReadWork
import it.dorrozo.dating.net.ApiError
import it.dorrozo.dating.net.ApiService
import it.dorrozo.dating.net.ApiSuccess
import it.dorrozo.dating.net.apiCall
import kotlinx.coroutines.launch

/**
 * The notification list: the Room cache, replaced by the server's list on each load. Deleting,
 * clearing and answering change the cache at once and leave the server's side to their works.
 */
class NotificationsViewModel(
    private val dao: NotificationDao,
    private val apiService: ApiService,
    private val workManager: WorkManager
) : ViewModel() {

    /**
     * Read from Room, so local deletes and answers show before their works run.
     */
    val notifications: LiveData<List<Notification>> = dao.getNotifications()

    /**
     * Reports the last load; on success it also carries the fetched list.
     */
    val loadState = MutableLiveData<Resource<List<Notification>>>()

    /** Opening the screen loads the list, then marks it read on the server. */
    fun onStart() = load { enqueue<MarkNotifsAsReadWork>() }

    fun refresh() = load {}

    /** Deletes [notification] (the row's clear icon). */
    fun delete(notification: Notification) {
        viewModelScope.launch { dao.delete(notification.id) }
        // The work gets the notification's type along with its id.
        enqueue<DeleteOneNotifWork>(DeleteOneNotifWork.create(notification.id, notification.type))
    }

    fun clearAll() {
        viewModelScope.launch { dao.clear() }
        enqueue<DeleteAllNotifsWork>()
    }

    /** Answers a private-picture request with "yes" or "no". */
    fun answer(notification: Notification, answer: String) {
        val user = notification.user ?: return
        // Any answer other than yes counts as a denial for the local status, while the work
        // receives the answer text itself.
        val status = if (answer == "yes") Notification.STATUS_INCOMING_ACCEPTED else Notification.STATUS_INCOMING_DENIED
        viewModelScope.launch { dao.insert(listOf(notification.copy(status = status))) }
        enqueue<AnswerPrivatePicsRequestWork>(AnswerPrivatePicsRequestWork.Params(user.id, answer).toInputData())
    }

    private fun load(then: () -> Unit) {
        loadState.value = Resource.loading()
        viewModelScope.launch {
            when (val result = apiCall(apiService) { getNotifications() }) {
                is ApiSuccess -> {
                    // Clearing before the insert drops cached notifications the server no longer
                    // returns.
                    dao.clear()
                    dao.insert(result.data)
                    loadState.value = Resource.success(result.data)
                    // Runs only after a successful load, so a failed load never marks
                    // notifications read.
                    then()
                }
                is ApiError -> loadState.value = Resource.error(result.exception)
            }
        }
    }

    /**
     * reified lets each call name the worker class as a type argument; input defaults to no data.
     */
    private inline fun <reified W : ListenableWorker> enqueue(input: Data = Data.EMPTY) {
        workManager.enqueue(OneTimeWorkRequest.Builder(W::class.java).setInputData(input).build())
    }
}
