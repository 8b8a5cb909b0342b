/*
 * Runs one chat. open asks the server for the chat with otherUser, caches it and its history in
 * Room, opens a socket for it, and only then sets openedChatId so that messages starts reading
 * from Room. Sent messages are inserted locally first, kept in pending under a random tag, and
 * sent over the socket. The server's echo of the tag marks them delivered, while a refusal or a
 * disconnect marks them for redelivery. Socket callbacks are handled in viewModelScope coroutines,
 * like every other change to the LiveData and to pending.
 */
package it.dorrozo.dating.viewmodel

import android.app.Application
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import it.dorrozo.dating.DatingApp
import it.dorrozo.dating.chat.ChatSocket
import it.dorrozo.dating.chat.InMessage
import it.dorrozo.dating.chat.OutMessage
import it.dorrozo.dating.chat.OutNewMessage
import it.dorrozo.dating.chat.SpecialMessage
import it.dorrozo.dating.model.Chat
import it.dorrozo.dating.model.ChatHistory
import it.dorrozo.dating.model.ChatMessage
import it.dorrozo.dating.model.User
import it.dorrozo.dating.model.room.AppDatabase
import it.dorrozo.dating.model.wm.DeleteChatWork
import it.dorrozo.dating.model.wm.MarkChatAsReadWork
import it.dorrozo.dating.net.ApiService
import it.dorrozo.dating.net.ApiSuccess
import it.dorrozo.dating.net.apiCall
import it.dorrozo.dating.session.SessionManager
import it.dorrozo.dating.util.map
import java.util.UUID
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient

/**
 * The chat with [otherUser]: its messages kept in Room, fetched from the server when it opens,
 * sent and received over the chat socket. Non-premium users pay a credit for each message the
 * server accepts; the server's control messages go to [onSpecialMessageListener].
 */
class ChatViewModel(
    private val app: Application,
    val otherUser: User,
    private var chatId: Long,
    private val api: ApiService,
    private val session: SessionManager,
    db: AppDatabase,
    private val client: OkHttpClient
) : ViewModel(), ChatSocket.Listener {

    var onSpecialMessageListener: ((SpecialMessage?) -> Unit)? = null
    var onMessageSentListener: (() -> Unit)? = null

    private val chatDao = db.getChatDao()
    private val messageDao = db.getChatMessageDao()

    /**
     * Read once from the session at creation and never updated here.
     */
    val accountStatus: LiveData<Int?> = MutableLiveData(session.currentUser()?.accountStatus)
    /** The session's credits, read again whenever the chat is shown (a purchase may have added some). */
    val chatCredits = object : MutableLiveData<Int?>(session.currentUser()?.credits) {
        override fun onActive() {
            value = session.currentUser()?.credits
        }
    }
    /** False once the chat socket is lost (or could not be opened). */
    val socketConnected = MutableLiveData<Boolean>()

    private val openedChatId = MutableLiveData<Long>()
    /**
     * Completed with the chat id once open knows a nonzero one, so onChatOpen can run before the
     * chat is open and waits for it; if no id ever appears, it waits until the view model is
     * cleared.
     */
    private val chatReady = CompletableDeferred<Long>()

    /** The chat's messages, oldest first, from when its history has been fetched (or failed to). */
    val messages: LiveData<ChatHistory> =
        Transformations.switchMap(openedChatId) { messageDao.getMessages(it) }.map { ChatHistory(it) }
    val messageList: LiveData<List<ChatMessage>?> = messages.map { it.messages }

    private var socket: ChatSocket? = null
    /** The chat as the server gave it when it was opened. */
    private var openedChat: Chat? = null
    /** Sent messages the server has not confirmed yet, by tag. */
    private val pending = mutableMapOf<String, ChatMessage>()

    init {
        viewModelScope.launch { open() }
    }

    private suspend fun open() {
        val chat = (apiCall(api) { getChatWith(otherUser.id) } as? ApiSuccess)?.data
        openedChat = chat
        if (chat != null) {
            chatId = chat.id
            chatDao.insert(listOf(chat.toDbChat(newMessages = 0)))
            (apiCall(api) { getChatHistory(chat.id) } as? ApiSuccess)?.data?.let { messageDao.insert(it.messages) }
            socket = ChatSocket(client, DatingApp.baseUrl(app) + "chats/${chat.id}/socket", this).also { it.connect() }
        } else {
            socketConnected.value = false
        }
        // A chat id given at construction still completes chatReady when the fetch fails; a second
        // open, from reconnect, cannot complete it again.
        if (chatId != 0L) chatReady.complete(chatId)
        // Setting this only after the inserts means the first list shown already holds the fetched
        // history.
        openedChatId.value = chatId
    }

    fun isPremium() = session.isPremium()

    fun isMine(message: ChatMessage) = message.userId == session.currentUser()?.id

    fun reconnect() {
        // With a socket it only reconnects; without one, because the chat was never fetched, it
        // runs the whole open again.
        socket?.connect() ?: viewModelScope.launch { open() }
    }

    /** The chat is shown: the server marks its messages read. */
    fun onChatOpen() {
        viewModelScope.launch {
            val id = chatReady.await()
            WorkManager.getInstance(app).enqueue(
                OneTimeWorkRequestBuilder<MarkChatAsReadWork>().setInputData(MarkChatAsReadWork.createInputData(id)).build()
            )
        }
    }

    fun sendMessage(text: String) = send("text", text)

    fun sendGift(gift: String) = send("gift", gift)

    private fun send(type: String, text: String) {
        val me = session.currentUser() ?: return
        // Read before the insert below: when no message is shown yet, deliver sends an
        // OutNewMessage that also carries the chat id.
        val first = messageList.value.isNullOrEmpty()
        val message = ChatMessage(
            chatId = chatId, userId = me.id, message = text, type = type,
            timeSeconds = System.currentTimeMillis() / 1000, isNew = false, tag = UUID.randomUUID().toString()
        )
        viewModelScope.launch {
            // The row id is kept on the message, which fail and resendMessage insert again.
            message.id = messageDao.insert(message)
            deliver(message, first)
            onMessageSentListener?.invoke()
        }
    }

    private suspend fun deliver(message: ChatMessage, first: Boolean = false) {
        val me = session.accountInfo()
        val tag = requireNotNull(message.tag)
        val out = if (first) OutNewMessage(message.message, message.type, me.username, me.id, tag, chatId.toString())
        else OutMessage(message.message, message.type, me.username, me.id, tag)
        // Registered before sending so that the server's echo, a refusal or a disconnect can find
        // it by tag.
        pending[tag] = message
        // No socket, or a send that returns false, marks the message for redelivery at once.
        if (socket?.send(out) != true) fail(tag)
    }

    private suspend fun fail(tag: String) {
        // Only a tag still pending is handled, so a message is marked once even if both a refusal
        // and a disconnect report it.
        val message = pending.remove(tag) ?: return
        message.setNeedsRedelivery()
        messageDao.insert(message)
    }

    fun resendMessage(message: ChatMessage) {
        viewModelScope.launch {
            message.setPendingDelivery()
            messageDao.insert(message)
            deliver(message)
        }
    }

    fun deleteMessage(message: ChatMessage) {
        viewModelScope.launch { messageDao.delete(message) }
    }

    /** The user was blocked: the chat list's cached row (which a reopened chat starts from) says so at once. */
    fun onUserBlocked() {
        val chat = openedChat ?: return
        // NonCancellable lets the write finish even when the screen closes and viewModelScope is
        // cancelled right after.
        viewModelScope.launch(NonCancellable) { chatDao.insert(listOf(chat.toDbChat(user = chat.user.copy(isBlocked = true), newMessages = 0))) }
    }

    /** Deletes the chat here at once and on the server in the background. */
    fun deleteChat() {
        if (chatId == 0L) return
        WorkManager.getInstance(app).enqueue(
            OneTimeWorkRequestBuilder<DeleteChatWork>().setInputData(DeleteChatWork.create(chatId)).build()
        )
        viewModelScope.launch(NonCancellable) { chatDao.delete(chatId) }
    }

    private fun setCredits(left: Int) {
        chatCredits.value = left
        session.currentUser()?.let { session.setUser(it.copy(credits = left)) }
    }

    private suspend fun receive(message: InMessage) {
        val tag = message.tag
        // There are three cases: a control message from the server; the echo of a message sent
        // here, found by its tag in pending; and any other message, stored as new. For example, a
        // send with tag t puts t in pending; the echo with tag t and msgId 42 marks the local row
        // delivered with 42 and sets the credits from its receipt.
        when {
            message.type == TYPE_SERVICE -> {
                val special = SpecialMessage.fromMessage(message.msg)
                // A refused message carries the tag it was sent with: it can be sent again.
                if (tag != null) fail(tag)
                // Either out-of-credits message zeroes the credits both in chatCredits and in the
                // session.
                if (special == SpecialMessage.OUT_OF_CREDITS_1 || special == SpecialMessage.OUT_OF_CREDITS_2) setCredits(0)
                onSpecialMessageListener?.invoke(special)
            }
            tag != null && pending.remove(tag) != null -> {
                messageDao.setDelivered(tag, message.msgId)
                message.receipt?.let { setCredits(it.left) }
            }
            else -> messageDao.insert(
                listOf(
                    ChatMessage(
                        0, message.msgId, chatId, message.uid, message.msg, message.type,
                        message.sendTimeSeconds, message.hasStopwords, message.isNew, tag
                    )
                )
            )
        }
    }

    override fun onConnected() {
        // Launching in viewModelScope runs the update on the main dispatcher, whatever thread the
        // socket calls from.
        viewModelScope.launch { socketConnected.value = true }
    }

    override fun onMessage(message: InMessage) {
        viewModelScope.launch { receive(message) }
    }

    override fun onDisconnected(error: Throwable?) {
        viewModelScope.launch {
            socketConnected.value = false
            // The keys are copied first because fail removes entries from pending while the loop
            // runs.
            pending.keys.toList().forEach { fail(it) }
        }
    }

    override fun onCleared() {
        socket?.close()
    }

    companion object {
        /** The type of the server's control messages ([SpecialMessage]). */
        const val TYPE_SERVICE = "service"
    }
}
