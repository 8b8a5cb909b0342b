/*
 * Keeps one OkHttp WebSocket for a chat and reports its life to the listener; the socket field is
 * the only shared state, and callbacks count only when they come from the socket it holds.
 */
package it.dorrozo.dating.chat

import com.google.gson.Gson
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * The socket of one chat (an OkHttp WebSocket at [url]): [OutMessage]/[OutNewMessage] JSON goes out,
 * [InMessage] JSON comes in. [listener] hears from OkHttp's thread.
 */
class ChatSocket(private val client: OkHttpClient, private val url: String, private val listener: Listener) {

    interface Listener {
        fun onConnected()
        fun onMessage(message: InMessage)
        /** The socket closed or failed ([error]); nothing is sent until [connect] again. */
        fun onDisconnected(error: Throwable?)
    }

    private val gson = Gson()
    /**
     * Volatile because OkHttp's thread clears it while the caller's thread connects, sends or
     * closes.
     */
    @Volatile
    private var socket: WebSocket? = null

    fun connect() {
        // The previous socket is cancelled first; once it is replaced, its late close or failure
        // callbacks fail the identity check in closed and report nothing.
        socket?.cancel()
        socket = client.newWebSocket(Request.Builder().url(url).build(), object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) = listener.onConnected()

            override fun onMessage(webSocket: WebSocket, text: String) =
                listener.onMessage(gson.fromJson(text, InMessage::class.java))

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                // Answers the peer's close with the same code so that the handshake completes and
                // onClosed follows.
                webSocket.close(code, null)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = closed(webSocket, null)

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = closed(webSocket, t)
        })
    }

    private fun closed(webSocket: WebSocket, error: Throwable?) {
        if (socket === webSocket) {
            socket = null
            listener.onDisconnected(error)
        }
    }

    /** False when the socket is not open: the message did not leave. */
    fun send(message: Any): Boolean = socket?.send(gson.toJson(message)) ?: false

    fun close() {
        // socket is cleared at once, so this socket's own onClosed no longer matches and the
        // listener gets no onDisconnected after a local close.
        socket?.close(1000, null)
        socket = null
    }
}
