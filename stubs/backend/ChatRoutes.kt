// Stand-in backend: chats between two accounts (list, history, delete, read), blocks (the route is
// ProfilesRoutes'), and the chat socket that relays messages, charges a credit to non-premium senders and sends the
// control messages (out of credits, upgrade, user joined/left).
package backend

import backend.Backend.Companion.GSON
import backend.Backend.Companion.error
import backend.Backend.Companion.ok
import backend.Backend.Companion.signedIn
import it.dorrozo.dating.chat.InMessage
import it.dorrozo.dating.chat.OutNewMessage
import it.dorrozo.dating.chat.Receipt
import it.dorrozo.dating.chat.SpecialMessage
import it.dorrozo.dating.model.Chat
import it.dorrozo.dating.model.ChatHistory
import it.dorrozo.dating.model.ChatMessage
import it.dorrozo.dating.model.NotificationMapper
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse

/** One chat of two accounts, its messages, and what each of them has read or deleted. */
class BackendChat(val id: Long, val a: Backend.Account, val b: Backend.Account) {
    val messages = mutableListOf<ChatMessage>()
    val unread = mutableMapOf<Long, Int>()
    /** A deleted chat: the messages up to this id are gone for that account. */
    val deletedUpTo = mutableMapOf<Long, Long>()
    var lastModified = System.currentTimeMillis() / 1000

    fun peerOf(account: Backend.Account) = if (account === a) b else a
    fun visibleTo(account: Backend.Account) = messages.filter { it.serverId!! > (deletedUpTo[account.id] ?: 0) }
}

class ChatStore {
    val chats = mutableListOf<BackendChat>()
    /** The open chat sockets by (chat id, account id). */
    val sockets = mutableMapOf<Pair<Long, Long>, WebSocket>()
}

private const val SERVICE = "service"

internal fun Backend.chatRoutes() {
    route("GET", "chats") { call ->
        call.signedIn { account ->
            ok(chatStore.chats.filter { (it.a === account || it.b === account) && it.visibleTo(account).isNotEmpty() }
                .sortedByDescending { it.lastModified }
                .map { chatOf(it, account) })
        }
    }
    route("GET", "users/{}/chat") { call ->
        call.signedIn { account ->
            val peer = accounts.find { it.id.toString() == call.pathParams[0] && it !== account } ?: return@signedIn error(404)
            val chat = chatStore.chats.find { (it.a === account && it.b === peer) || (it.a === peer && it.b === account) }
                ?: BackendChat(nextId(), account, peer).also { chatStore.chats += it }
            ok(chatOf(chat, account))
        }
    }
    route("GET", "chats/{}/messages") { call ->
        call.signedIn { account -> chatFor(call, account)?.let { ok(ChatHistory(it.visibleTo(account))) } ?: error(404) }
    }
    route("DELETE", "chats/{}") { call ->
        call.signedIn { account ->
            val chat = chatFor(call, account) ?: return@signedIn error(404)
            chat.deletedUpTo[account.id] = chat.messages.lastOrNull()?.serverId ?: 0
            chat.unread[account.id] = 0
            ok()
        }
    }
    route("POST", "chats/{}/read") { call ->
        call.signedIn { account ->
            val chat = chatFor(call, account) ?: return@signedIn error(404)
            chat.unread[account.id] = 0
            ok()
        }
    }
    route("GET", "chats/{}/socket") { call ->
        call.signedIn { account ->
            val chat = chatFor(call, account) ?: return@signedIn error(404)
            MockResponse().withWebSocketUpgrade(ChatSocketListener(this, chat, account))
        }
    }
}

private fun Backend.chatFor(call: Backend.Call, account: Backend.Account) =
    chatStore.chats.find { it.id.toString() == call.pathParams[0] && (it.a === account || it.b === account) }

/** [peer] as [viewer] sees them in a chat. */
internal fun Backend.chatUser(peer: Backend.Account, viewer: Backend.Account) = userFor(viewer, peer, 0.0).copy(
    isOnline = peer.online || chatStore.sockets.keys.any { it.second == peer.id }
)

private fun Backend.chatOf(chat: BackendChat, viewer: Backend.Account) = Chat(
    chat.id, chatUser(chat.peerOf(viewer), viewer), chat.unread[viewer.id] ?: 0,
    chat.visibleTo(viewer).lastOrNull(), chat.lastModified
)

/** A control message: a [SpecialMessage]'s text, or a refusal of the sent message [tag]. */
private fun service(msg: String, tag: String?) =
    InMessage(msg, SERVICE, "", 0, System.currentTimeMillis() / 1000, "", null, 0, false, false, tag)

/** One account's socket on one chat. */
private class ChatSocketListener(val backend: Backend, val chat: BackendChat, val account: Backend.Account) : WebSocketListener() {
    private val peer = chat.peerOf(account)
    private fun socketOf(who: Backend.Account) = backend.chatStore.sockets[chat.id to who.id]
    private fun WebSocket.send(message: InMessage) = send(GSON.toJson(message))

    override fun onOpen(webSocket: WebSocket, response: Response): Unit = synchronized(backend) {
        backend.chatStore.sockets[chat.id to account.id] = webSocket
        socketOf(peer)?.let {
            it.send(service(SpecialMessage.USER_JOINED.msg, null))
            webSocket.send(service(SpecialMessage.USER_JOINED.msg, null))
        }
    }

    override fun onMessage(webSocket: WebSocket, text: String): Unit = synchronized(backend) {
        val out = GSON.fromJson(text, OutNewMessage::class.java)
        val premium = NotificationMapper.isSubscribed(backend.sessionUser(account))
        when {
            // A blocked pair (either way) can't write to each other: the message is refused.
            account.id in peer.blocked || peer.id in account.blocked -> webSocket.send(service("blocked", out.tag))
            out.type == "gift" && !premium -> webSocket.send(service(SpecialMessage.UPGRADE_PREMIUM.msg, out.tag))
            !premium && account.credits <= 0 -> webSocket.send(service(SpecialMessage.OUT_OF_CREDITS_1.msg, out.tag))
            else -> {
                if (!premium) account.credits--
                val time = System.currentTimeMillis() / 1000
                val message = ChatMessage(0, backend.nextId(), chat.id, account.id, out.msg, out.type, time, false, true, out.tag)
                chat.messages += message
                chat.lastModified = time
                val peerSocket = socketOf(peer)
                if (peerSocket == null) chat.unread[peer.id] = (chat.unread[peer.id] ?: 0) + 1
                fun inMessage(receipt: Receipt?) = InMessage(
                    out.msg, out.type, account.username, account.id, time, account.photo.thumb, receipt,
                    message.serverId!!, false, receipt == null, out.tag
                )
                webSocket.send(inMessage(Receipt(if (premium) 0 else 1, account.credits)))
                peerSocket?.send(inMessage(null))
            }
        }
    }

    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
        webSocket.close(code, null)
    }

    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = left(webSocket)

    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = left(webSocket)

    private fun left(webSocket: WebSocket): Unit = synchronized(backend) {
        if (backend.chatStore.sockets.remove(chat.id to account.id, webSocket)) {
            socketOf(peer)?.send(service(SpecialMessage.USER_LEFT.msg, null))
        }
    }
}
