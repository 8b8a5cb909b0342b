/*
 * Shows the chat list from the Room cache and refreshes it from the server. refresh writes the
 * fetched chats and their last messages into Room, and the chats LiveData, read from the DAO, then
 * shows them. Meanwhile state tells the screen how the fetch went. Opening a chat clears its
 * new-message count in the cache, and deleting one removes it locally while a background work
 * deletes it on the server.
 */
package it.dorrozo.dating.viewmodel

import android.app.Application
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import it.dorrozo.dating.model.Chat
import it.dorrozo.dating.model.ChatMessage
import it.dorrozo.dating.model.room.AppDatabase
import it.dorrozo.dating.model.wm.DeleteChatWork
import it.dorrozo.dating.net.ApiError
import it.dorrozo.dating.net.ApiService
import it.dorrozo.dating.net.ApiSuccess
import it.dorrozo.dating.net.apiCall
import it.dorrozo.dating.session.SessionManager
import it.dorrozo.dating.view.chat.ChatListAdapter
import kotlinx.coroutines.launch

/** The chat list: the chats cached in Room, refreshed from the server. */
class ChatListViewModel(
    private val app: Application,
    private val api: ApiService,
    private val session: SessionManager,
    db: AppDatabase
) : ViewModel(), ChatListAdapter.Listener {

    private val chatDao = db.getChatDao()
    private val messageDao = db.getChatMessageDao()

    /**
     * Read from Room, so it updates after every refresh or local change rather than from the
     * network answer directly.
     */
    val chats: LiveData<List<Chat>> = chatDao.getChats()
    val state = MutableLiveData<Resource<Unit>>()

    init {
        // Loads once when the view model is created; the screen calls refresh again to reload.
        refresh()
    }

    fun refresh() {
        state.value = Resource.loading()
        viewModelScope.launch {
            when (val result = apiCall(api) { getChats() }) {
                is ApiSuccess -> {
                    chatDao.insert(result.data.map { it.toDbChat() })
                    // Chats without a last message add nothing here.
                    messageDao.insert(result.data.mapNotNull { it.lastMessage })
                    state.value = Resource.success(Unit)
                }
                is ApiError -> state.value = Resource.error(result.exception)
            }
        }
    }

    /** The chat is opened: its new messages are no longer new here. */
    fun selectChat(chat: Chat) {
        viewModelScope.launch { chatDao.insert(listOf(chat.toDbChat(newMessages = 0))) }
    }

    /** Deletes the chat here at once and on the server in the background. */
    fun deleteChat(chat: Chat) {
        WorkManager.getInstance(app).enqueue(
            OneTimeWorkRequestBuilder<DeleteChatWork>().setInputData(DeleteChatWork.create(chat.id)).build()
        )
        viewModelScope.launch { chatDao.delete(chat.id) }
    }

    override fun isMine(message: ChatMessage) = message.userId == session.currentUser()?.id
}
