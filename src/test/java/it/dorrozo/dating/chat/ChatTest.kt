/*
 * Tests a single chat: history and its Room copy, paying for messages with credits or a
 * subscription, buying credits, live messages over the socket, gifts, blocking and reconnecting.
 * Each test first puts a message on the backend so the chat exists, adjusts the accounts and opens
 * the chat. It then waits on the screen, on the backend's chat and on the upsell dialog. Once the
 * app is running, account fields are changed only while holding the backend's lock.
 */
package it.dorrozo.dating.chat

import android.widget.Button
import android.widget.EditText
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.selneria.app.R
import it.dorrozo.dating.util.Feature
import it.dorrozo.dating.util.FeatureManager
import it.dorrozo.dating.view.custom.ActionBanner
import it.dorrozo.dating.view.custom.ChatToolbar
import it.dorrozo.dating.view.chat.ChatListAdapter
import it.dorrozo.dating.view.custom.CreditsTextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.koin.core.context.KoinContextHandler
import playstore.PlayStore

class ChatTest : ChatTestBase() {

    private val toolbar get() = view<ChatToolbar>(R.id.toolbar)

    private fun write(text: String) {
        view<EditText>(R.id.etMessage).setText(text)
        view<View>(R.id.ibSend).performClick()
    }

    /**
     * The expected title comes from the app's FeatureManager, so the check shows which feature was
     * offered without fixing its text.
     */
    private fun upsellTitle(feature: Feature) = KoinContextHandler.get().get<FeatureManager>().getFeature(feature).title

    /**
     * Null when no dialog is shown or the dialog has no feature title.
     */
    private val upsell: String? get() = dialog?.findViewById<TextView>(R.id.tvFeatureTitle)?.text?.toString()

    /**
     * getMessages returns LiveData. It is observed, and the helper waits until a non-empty list
     * arrives, so it only returns once Room holds this chat's messages.
     */
    private fun stored() = db.getChatMessageDao().getMessages(chatOf(me, peer).id).let { live ->
        var messages: List<String> = emptyList()
        live.observeForever { messages = it.map { m -> m.message } }
        waitUntil { messages.isNotEmpty() }
        messages
    }

    @Test
    fun historyLoadsIsKeptInRoomAndTheChatIsMarkedRead() {
        say(peer, me, "ciao")
        say(me, peer, "ciao anna")
        openChatWith(peer)
        waitUntil { row("ciao") != null && row("ciao anna") != null }
        assertEquals(listOf("ciao", "ciao anna"), stored())
        // Opening the chat is expected to set this user's unread count to zero on the backend.
        waitUntil { chatOf(me, peer).unread[me.id] == 0 }
    }

    @Test
    fun creditsPayForMessagesOfNonPremiumUsersAndCanBeBought() {
        me.credits = 1
        say(peer, me, "ciao")
        openChatWith(peer)
        write("first")
        // One credit pays for the first message, and the toolbar balance drops to 0.
        waitUntil { chatOf(me, peer).messages.any { it.message == "first" } && "0" in texts(toolbar) }
        write("second")
        // With no credits left, the second message is not sent and the chat upsell appears
        // instead.
        waitUntil { upsell == upsellTitle(Feature.CHAT) }
        assertFalse(chatOf(me, peer).messages.any { it.message == "second" })

        // the credit balance leads to the credit purchase; back in the chat, the bought credits pay
        dialog!!.dismiss()
        (0 until toolbar.childCount).map(toolbar::getChildAt).first { it is CreditsTextView }.performClick()
        waitForDestination(R.id.creditPurchaseFragment)
        val products = { activity.findViewById<RecyclerView>(R.id.rvPremium) }
        waitUntil { products().childCount == 3 }
        PlayStore.payNextPurchase()
        products().getChildAt(0).performClick()
        waitUntil { dialog?.findViewById<TextView>(R.id.tvLandingCredits) != null }
        (dialog as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitForDestination(R.id.chatFragment)
        // Starting from 0, a balance of 10 shows that the first product added ten credits.
        waitUntil { "10" in texts(toolbar) }
        write("third")
        waitUntil { chatOf(me, peer).messages.any { it.message == "third" } }
    }

    @Test
    fun premiumUsersWriteWithoutCredits() {
        // subEnd is in seconds since the epoch, so this puts the subscription's end one hour from
        // now.
        me.subEnd = System.currentTimeMillis() / 1000 + 3600
        say(peer, me, "ciao")
        openChatWith(peer)
        write("free")
        waitUntil { chatOf(me, peer).messages.any { it.message == "free" } }
        // A premium user spends no credit and sees no upsell.
        assertEquals(0, me.credits)
        assertTrue(dialog == null)
    }

    @Test
    fun messagesOfTheOtherUserArriveLiveAndAreStored() {
        peer.credits = 5
        say(peer, me, "ciao")
        openChatWith(peer)
        val peerSocket = PeerSocket(chatOf(me, peer).id)
        // The toolbar is expected to show the peer as online once the peer's socket is open.
        // Closing it with the normal WebSocket close code 1000 clears the subtitle.
        waitUntil { toolbar.subtitle == context.getString(R.string.profile_online) }
        peerSocket.send("are you there?")
        waitUntil { row("are you there?") != null }
        assertEquals(listOf("ciao", "are you there?"), stored())
        peerSocket.socket.close(1000, null)
        waitUntil { toolbar.subtitle.isNullOrEmpty() }
    }

    @Test
    fun outOfCreditsOffersCreditsAndTheFailedMessageCanBeResentOrDeleted() {
        me.credits = 1
        say(peer, me, "ciao")
        openChatWith(peer)
        val failed = context.getString(R.string.chat_message_failed)
        // The balance is cleared after the chat opened, while the app still shows one credit, so
        // the refusal comes from the server.
        synchronized(backend) { me.credits = 0 }
        write("one")
        // The refusal both marks the message as failed and offers the credits feature.
        waitUntil { upsell == upsellTitle(Feature.CREDITS) && row(failed) != null }
        dialog!!.dismiss()

        synchronized(backend) { me.credits = 2 }
        // Tapping the failed message opens a popup. Resending with two credits succeeds and leaves
        // one.
        row("one")!!.performClick()
        clickPopupItem(context.getString(R.string.chat_resend_message))
        waitUntil { chatOf(me, peer).messages.any { it.message == "one" } && row(failed) == null && "1" in texts(toolbar) }

        synchronized(backend) { me.credits = 0 }
        write("two")
        waitUntil { row(failed) != null }
        // The dialog is dismissed only if it is shown, because this step does not depend on the
        // upsell.
        dialog?.dismiss()
        row("two")!!.performClick()
        clickPopupItem(context.getString(R.string.chat_delete_message))
        waitUntil { row("two") == null }
    }

    @Test
    fun giftsArePremium() {
        say(peer, me, "ciao")
        openChatWith(peer)
        view<View>(R.id.ibGift).performClick()
        waitUntil { upsell == upsellTitle(Feature.GIFTS) }
    }

    @Test
    fun premiumUsersSendGiftsShownAsTheirIcon() {
        me.subEnd = System.currentTimeMillis() / 1000 + 3600
        say(peer, me, "ciao")
        openChatWith(peer)
        view<View>(R.id.ibGift).performClick()
        waitUntil { (dialog?.findViewById<RecyclerView>(R.id.giftRecyclerView)?.childCount ?: 0) > 0 }
        // The second gift in the list is expected to be the one the backend stores as heart.
        dialog!!.findViewById<RecyclerView>(R.id.giftRecyclerView).getChildAt(1).performClick()
        dialog!!.findViewById<Button>(R.id.btnSendGift).performClick()
        waitUntil { chatOf(me, peer).messages.any { it.type == "gift" && it.message == "heart" } }
        val list = view<RecyclerView>(R.id.messageListView)
        // A gift is shown as an image inside the message view, not as text.
        waitUntil { list.childCount == 2 && (0..1).any { list.getChildAt(it).findViewById<ViewGroup>(R.id.messageView).getChildAt(0) is ImageView } }
    }

    @Test
    fun menuBlocksTheUserAndDeletesTheChat() {
        say(peer, me, "ciao")
        openChatWith(peer)
        toolbar.menu.performIdentifierAction(R.id.menu_block_user, 0)
        waitUntil { dialog?.findViewById<Button>(R.id.btnPositive) != null }
        dialog!!.findViewById<Button>(R.id.btnPositive).performClick()
        waitUntil { peer.id in me.blocked }
        waitUntil { dialog?.findViewById<TextView>(R.id.tvResult)?.text == context.getString(R.string.profile_block_user_success) }
        dialog!!.findViewById<Button>(R.id.btnPositive).performClick()
        waitForDestination(R.id.chatListFragment)

        // reopened from the list, the chat shows the block
        val chats = view<RecyclerView>(R.id.recyclerView).adapter as ChatListAdapter
        // Waiting on the adapter's data ensures the reopened chat starts from data that already
        // carries the block.
        waitUntil { chats.currentList.singleOrNull()?.user?.isBlocked == true }
        openChatWith(peer)
        assertEquals(context.getString(R.string.chat_user_blocked_message), view<ActionBanner>(R.id.wsStatusBanner).contentText)
        assertFalse(view<EditText>(R.id.etMessage).isEnabled)
        toolbar.menu.performIdentifierAction(R.id.menu_delete_chat, 0)
        waitForDestination(R.id.chatListFragment)
        waitUntil { row("anna") == null && chatOf(me, peer).deletedUpTo[me.id] != null }
    }

    @Test
    fun aBlockedUserCannotBeWritten() {
        say(peer, me, "ciao")
        // The block is set before the chat opens, so the chat is expected to open already
        // disabled.
        me.blocked += peer.id
        openChatWith(peer)
        assertEquals(context.getString(R.string.chat_user_blocked_message), view<ActionBanner>(R.id.wsStatusBanner).contentText)
        assertFalse(view<EditText>(R.id.etMessage).isEnabled)
    }

    @Test
    fun aMessageToWhoBlockedMeMeanwhileIsRefused() {
        me.credits = 5
        say(peer, me, "ciao")
        openChatWith(peer)
        // The peer blocks this user after the chat opened. The message is expected to fail, and no
        // credit is taken.
        synchronized(backend) { peer.blocked += me.id }
        write("still there?")
        waitUntil { row(context.getString(R.string.chat_message_failed)) != null }
        assertFalse(chatOf(me, peer).messages.any { it.message == "still there?" })
        assertEquals(5, me.credits)
    }

    @Test
    fun aDroppedSocketShowsTheBannerAndReconnects() {
        me.credits = 5
        say(peer, me, "ciao")
        openChatWith(peer)
        val banner = view<ActionBanner>(R.id.wsStatusBanner)
        // Sockets are keyed by chat id paired with user id. The wait makes sure the app's socket
        // is open before it is dropped.
        waitUntil { backend.chatStore.sockets.containsKey(chatOf(me, peer).id to me.id) }
        assertFalse(banner.isPulledDown())
        // Close code 1001 means going away in the WebSocket standard, and the banner is expected
        // to drop down in response.
        synchronized(backend) { backend.chatStore.sockets.getValue(chatOf(me, peer).id to me.id).close(1001, null) }
        waitUntil { banner.isPulledDown() }

        // The banner's action reconnects, and a message written afterwards must reach the backend.
        banner.findViewById<Button>(R.id.btnAction).performClick()
        waitUntil { !banner.isPulledDown() && backend.chatStore.sockets.containsKey(chatOf(me, peer).id to me.id) }
        write("back")
        waitUntil { chatOf(me, peer).messages.any { it.message == "back" } }
    }
}
