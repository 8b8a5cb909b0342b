/*
 * Tests the chat list: order, unread counts, behaviour when offline, refresh, the empty view,
 * opening a chat and deleting one. Messages are put on the backend with say, either before the
 * list opens or before pullToRefresh. Rows are then found by the texts they show.
 */
package it.dorrozo.dating.chat

import android.widget.Button
import androidx.recyclerview.widget.RecyclerView
import com.selneria.app.R
import it.dorrozo.dating.view.custom.CollectionStatusLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ChatListTest : ChatTestBase() {

    /**
     * CollectionStatusLayout holds the list's empty view and error view.
     */
    private val layout get() = view<CollectionStatusLayout>(R.id.collectionStatusLayout)

    @Test
    fun listsChatsNewestFirstAndKeepsThemOffline() {
        val paolo = backend.createAccount("paolo", "paolo@example.com", "secret")
        say(peer, me, "ciao")
        say(peer, me, "come stai?")
        say(paolo, me, "hello")
        openChatList()
        waitUntil { row("come stai?") != null && row("hello") != null }
        val list = view<RecyclerView>(R.id.recyclerView)
        // Each row reads as user name, last message, unread count, and the newest chat comes
        // first.
        assertEquals(listOf("paolo", "hello", "1"), texts(list.getChildAt(0)))
        assertEquals(listOf("anna", "come stai?", "2"), texts(list.getChildAt(1)))

        // With the server down, the refresh shows the network error while the two rows already
        // loaded stay in the adapter.
        backend.shutdown()
        pullToRefresh()
        waitUntil { context.getString(R.string.error_network) in texts(layout.errorView) }
        assertEquals(2, list.adapter!!.itemCount)
    }

    @Test
    fun newChatsShowOnRefreshAndNoChatsShowTheEmptyView() {
        openChatList()
        waitUntil { layout.emptyView!!.isShown }
        say(peer, me, "ciao")
        pullToRefresh()
        waitUntil { row("anna") != null }
        assertTrue(!layout.emptyView!!.isShown)
    }

    @Test
    fun tapOpensTheChatAndLongPressDeletesIt() {
        say(peer, me, "ciao")
        openChatWith(peer)
        assertEquals("anna", view<it.dorrozo.dating.view.custom.ChatToolbar>(R.id.toolbar).title)
        activity.onBackPressed()
        waitForDestination(R.id.chatListFragment)
        waitUntil { row("anna") != null }

        row("anna")!!.performLongClick()
        waitUntil { dialog != null }
        dialog!!.findViewById<Button>(R.id.btnDeleteChat).performClick()
        // The backend records, per user, how far the chat was deleted. After a refresh the list is
        // expected to stay empty.
        waitUntil { row("anna") == null && chatOf(me, peer).deletedUpTo[me.id] != null }
        pullToRefresh()
        waitUntil { layout.emptyView!!.isShown }
    }
}
