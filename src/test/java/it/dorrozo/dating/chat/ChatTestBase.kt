/*
 * Builds chat scenarios on top of AppTestBase. Before each test two backend accounts exist and
 * `me` is signed in. Helpers write messages straight into the fake backend's chat store, open the
 * chat list or a conversation, and read rows and popup menus from the Robolectric view tree. `say`
 * writes history directly, while `PeerSocket` talks to the app over a real web socket
 * authenticated with the peer's token. All screen helpers resolve views through the nav host's
 * primary fragment, so they follow whichever destination is current.
 */
package it.dorrozo.dating.chat

import android.app.Dialog
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import backend.Backend
import backend.BackendChat
import com.google.gson.Gson
import com.selneria.app.R
import it.dorrozo.dating.AppTestBase
import it.dorrozo.dating.model.ChatMessage
import it.dorrozo.dating.model.room.AppDatabase
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.junit.Before
import org.koin.core.context.KoinContextHandler
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers
import java.util.concurrent.CopyOnWriteArrayList

/** A signed-in user ([me]) and another account ([peer]) to chat with. */
abstract class ChatTestBase : AppTestBase() {
    lateinit var me: Backend.Account
    lateinit var peer: Backend.Account
    /** What was said earlier is an hour old. */
    private var clock = System.currentTimeMillis() / 1000 - 3600

    /**
     * JUnit runs this before every subclass test, so `me` and `peer` are initialized and a user is
     * signed in before any test body runs.
     */
    @Before
    fun accounts() {
        me = backend.createAccount("marco", "marco@example.com", "secret")
        peer = backend.createAccount("anna", "anna@example.com", "secret")
        signIn(me)
    }

    val db: AppDatabase get() = KoinContextHandler.get().get()

    /** [from] wrote [text] to [to] while the app was not looking. */
    fun say(from: Backend.Account, to: Backend.Account, text: String): BackendChat = synchronized(backend) {
        val chats = backend.chatStore.chats
        // The participants are compared as an unordered set, so say(a, b) and say(b, a) write to
        // the same chat. Only the first call for a pair creates the chat, with a fresh id.
        val chat = chats.find { setOf(it.a, it.b) == setOf(from, to) } ?: BackendChat(backend.nextId(), from, to).also { chats += it }
        chat.lastModified = ++clock
        // The message's timestamp is the same clock value just stored as the chat's lastModified.
        chat.messages += ChatMessage(0, backend.nextId(), chat.id, from.id, text, "text", clock, false, true, null)
        // Adds one unread message for the receiver. A missing entry counts as zero, so the first
        // message makes it 1.
        chat.unread[to.id] = (chat.unread[to.id] ?: 0) + 1
        chat
    }

    /**
     * Uses the same unordered-pair match as `say`; throws if the pair has no chat yet.
     */
    fun chatOf(a: Backend.Account, b: Backend.Account) = backend.chatStore.chats.first { setOf(it.a, it.b) == setOf(a, b) }

    /** The chat list, reached as a message notification opens the app. */
    fun openChatList() {
        // Starts the app with the message-notification action instead of the default launch.
        launch(Intent("com.selneria.app.ACTION_MESSAGE"))
        waitForDestination(R.id.chatListFragment)
    }

    fun openChatWith(user: Backend.Account) {
        // Only launches when no activity controller exists, so calling it with the app already
        // running reuses the current screen.
        if (controller == null) openChatList()
        // Rows load asynchronously, so this waits for a row with the username; the `!!` on the
        // next line relies on that wait.
        waitUntil { row(user.username) != null }
        row(user.username)!!.performClick()
        waitForDestination(R.id.chatFragment)
        // the chat is open once its history shows
        waitUntil { view<RecyclerView>(R.id.messageListView).childCount > 0 }
    }

    /**
     * Takes the fragment shown inside the main nav host, via its child fragment manager's primary
     * navigation fragment. Throws if the host or that fragment is missing.
     */
    val screen: Fragment get() = activity.supportFragmentManager.findFragmentById(R.id.navHostMain)!!.childFragmentManager.primaryNavigationFragment!!

    /**
     * Ids resolve only within the current screen's view, so views of screens further down the back
     * stack are not matched.
     */
    override fun <T : View> view(id: Int): T = screen.requireView().findViewById(id)

    /** The row of the list on screen that shows [text]. */
    fun row(text: String): View? {
        // In a conversation the message list is searched; on any other destination, the list with
        // id recyclerView is searched. Returns null when the screen has no view or no such list.
        val list = screen.view?.findViewById<RecyclerView>(if (destination == R.id.chatFragment) R.id.messageListView else R.id.recyclerView)
        // Only rows currently attached as children are searched, so a row scrolled off screen
        // gives null. A row matches when one of its visible, non-blank texts equals [text]
        // exactly.
        return list?.let { (0 until it.childCount).map(it::getChildAt).firstOrNull { row -> text in texts(row) } }
    }

    fun texts(view: View): List<String> = when {
        // Views that are not VISIBLE contribute nothing, along with all their children. Blank
        // texts are dropped.
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Returns the latest dialog only while it is showing, so a dismissed one reads as null.
     */
    val dialog: Dialog? get() = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    /** Taps the item of the popup menu on screen that reads [text]. */
    fun clickPopupItem(text: String) {
        // Popup menus live in their own windows, outside the activity's view tree, so the root
        // views of every window are read from the platform's WindowManagerGlobal by reflection.
        val roots = ReflectionHelpers.getField<List<View>>(ReflectionHelpers.callStaticMethod(Class.forName("android.view.WindowManagerGlobal"), "getInstance"), "mViews")
        // Takes the last root in that list that contains a ListView; throws if no window has one.
        val list = roots.mapNotNull(::findList).last()
        // Matches on the adapter item's toString(); throws if no item matches.
        val position = (0 until list.count).first { list.adapter.getItem(it).toString() == text }
        // Clicks by position with no item view, which is passed on to the list's item-click
        // listener.
        list.performItemClick(null, position, 0)
    }

    private fun findList(view: View): ListView? = when (view) {
        is ListView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findList(view.getChildAt(it)) }
        else -> null
    }

    /** The other user's side of the chat socket: what they receive, and [send] to write. */
    inner class PeerSocket(chatId: Long) {
        /**
         * A thread-safe list, because OkHttp delivers messages on its own thread while the test
         * reads them on another.
         */
        val received = CopyOnWriteArrayList<String>()
        /**
         * The socket opens as soon as the object is built, and it authenticates as the peer.
         */
        val socket: WebSocket = OkHttpClient().newWebSocket(
            Request.Builder().url(backend.baseUrl + "chats/$chatId/socket").header("Authorization", "Bearer " + backend.tokenFor(peer)).build(),
            object : WebSocketListener() {
                override fun onMessage(webSocket: WebSocket, text: String) {
                    received += text
                }
            })

        /**
         * Serializes an OutMessage with the peer as the sender. The last field is derived from the
         * text, so sending the same text twice repeats that value.
         */
        fun send(text: String) = socket.send(Gson().toJson(OutMessage(text, "text", peer.username, peer.id, "peer-$text")))
    }
}
