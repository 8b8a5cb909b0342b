/*
 * Exercises the Room database in memory through its chat, message, notification and favourite
 * DAOs, reading every result back through the LiveData queries the app observes. Each test inserts
 * rows, reads them with the value() helper, changes them with the DAO's write methods and reads
 * again. The assertions cover ordering, joins, replacement on conflict and deletion. The database
 * is built for each test instance and closed after each test, so no rows carry over between tests.
 */
package it.dorrozo.dating.model.room

import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.room.Room
import it.dorrozo.dating.model.Chat
import it.dorrozo.dating.model.ChatMessage
import it.dorrozo.dating.model.FavoriteUser
import it.dorrozo.dating.model.Notification
import it.dorrozo.dating.model.User
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppDatabaseTest {

    // Queries run where they are called, so each LiveData value is there once the looper idles.
    private val db = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), AppDatabase::class.java)
        .allowMainThreadQueries()
        .setQueryExecutor { it.run() }
        .build()

    @After
    fun close() = db.close()

    /**
     * Builds a User whose fields all follow from id, so two calls with the same id compare equal
     * and assertions can rebuild the expected user.
     */
    private fun user(id: Long) = User(id, "user$id", 30, 1, 2.5, "full$id", "thumb$id", true, false, false, false, true, 0)

    /**
     * Uses chatId as the userId too. The text "at <time>" lets assertions tell messages apart by
     * timestamp. A tag without a server id gives a message still being delivered, as the second
     * test checks.
     */
    private fun message(chatId: Long, time: Long, serverId: Long? = null, tag: String? = null) =
        ChatMessage(serverId = serverId, chatId = chatId, userId = chatId, message = "at $time", timeSeconds = time, tag = tag)

    /**
     * Reads the current value of a LiveData. Observing forever activates it, idling the main
     * looper lets the pending value be dispatched, and the observer is removed again so later
     * reads start fresh. The !! fails the test if nothing was delivered.
     */
    private fun <T> LiveData<T>.value(): T {
        var value: T? = null
        val observer = Observer<T> { value = it }
        observeForever(observer)
        shadowOf(Looper.getMainLooper()).idle()
        removeObserver(observer)
        return value!!
    }

    @Test
    fun chatsReadBackNewestFirstWithTheirLastMessage() = runBlocking {
        val chats = db.getChatDao()
        val messages = db.getChatMessageDao()
        // Chat 2 has the later fourth argument (200 against 100) and three new messages, so it
        // should come first.
        chats.insert(listOf(Chat(1, user(10), 0, null, 100).toDbChat(), Chat(2, user(20), 3, null, 200).toDbChat()))
        messages.insert(listOf(message(1, 50, serverId = 501), message(1, 90, serverId = 502), message(2, 70, serverId = 503)))

        val read = chats.getChats().value()
        assertEquals(listOf(2L, 1L), read.map { it.id })
        // The last message is the latest by time: chat 1 holds 50 and 90, so "at 90", and chat 2
        // holds only 70. The list follows the chat order 2, 1.
        assertEquals(listOf("at 70", "at 90"), read.map { it.lastMessage?.message })
        assertEquals(user(20), read[0].user)
        assertEquals(3, read[0].newMessages)

        // A refreshed chat moves up and keeps its messages; a deleted one takes its messages along.
        chats.insert(listOf(Chat(1, user(10), 1, null, 300).toDbChat()))
        // Re-inserting chat 1 with 300 replaces its row and puts it ahead of chat 2 at 200.
        assertEquals(listOf(1L, 2L), chats.getChats().value().map { it.id })
        assertEquals(2, messages.getMessages(1).value().size)
        chats.delete(1)
        assertEquals(listOf(2L), chats.getChats().value().map { it.id })
        assertEquals(emptyList<ChatMessage>(), messages.getMessages(1).value())
    }

    @Test
    fun sentMessageIsMarkedDeliveredAndNotDuplicatedByHistory() = runBlocking {
        db.getChatDao().insert(listOf(Chat(1, user(10), 0, null, 100).toDbChat()))
        val messages = db.getChatMessageDao()
        // One message already acknowledged by the server, under server id 700, before the one
        // being sent.
        messages.insert(message(1, 10, serverId = 700))
        // insert returns the new row id, which is kept to check that the row is later updated in
        // place rather than added again.
        val id = messages.insert(message(1, 20, tag = "t1"))
        assertTrue(messages.getMessages(1).value().last().delivering)

        // Finds the pending message by its tag and records the server id 701 given to it.
        messages.setDelivered("t1", 701)
        val sent = messages.getMessages(1).value().last()
        assertEquals(id, sent.id)
        assertTrue(sent.delivered)

        // The same message coming back with the history replaces the stored copy.
        messages.insert(listOf(message(1, 20, serverId = 701)))
        // There is exactly one row per server id, so the history copy of 701 did not add a third
        // message.
        assertEquals(listOf(700L, 701L), messages.getMessages(1).value().map { it.serverId })

        // A failed message is stored again in its redelivery state, then deleted.
        val failed = message(1, 30, tag = "t2").apply { this.id = messages.insert(this) }
        failed.setNeedsRedelivery()
        messages.insert(failed)
        assertTrue(messages.getMessages(1).value().last().needsRedelivery)
        messages.delete(failed)
        // Only the two delivered messages are left.
        assertEquals(2, messages.getMessages(1).value().size)
    }

    @Test
    fun notificationsStoredDeletedAndCleared() = runBlocking {
        val notifications = db.getNotificationDao()
        notifications.insert(listOf(
            Notification(1, "visits", user(10), 100),
            Notification(2, "privreq", user(20), 300, status = Notification.STATUS_INCOMING_PENDING),
            Notification(3, "matches", null, 200, isVisible = false)
        ))
        val read = notifications.getNotifications().value()
        // Read back newest first by the fourth argument (300, 200, 100). The notification with
        // isVisible false is still returned.
        assertEquals(listOf(2L, 3L, 1L), read.map { it.id })
        // Holds only while STATUS_INCOMING_PENDING equals 1, since the stored row is compared with
        // one built from the literal.
        assertEquals(Notification(2, "privreq", user(20), 300, status = 1), read[0])
        assertEquals(null, read[1].user)

        // Inserting id 2 again replaces its status. The pairs below then expect 2 for it and the
        // default 0 for id 1.
        notifications.insert(listOf(Notification(2, "privreq", user(20), 300, status = Notification.STATUS_INCOMING_ACCEPTED)))
        notifications.delete(3)
        assertEquals(listOf(2L to 2, 1L to 0), notifications.getNotifications().value().map { it.id to it.status })
        notifications.clear()
        assertEquals(emptyList<Notification>(), notifications.getNotifications().value())
    }

    @Test
    fun favouriteListedOnlyWhileTheServerHoldsIt() = runBlocking {
        val favorites = db.getFavoriteUserDao()
        favorites.insert(FavoriteUser(user(10), false))
        favorites.insert(FavoriteUser(user(20), true))
        // Only the favourite with the true flag is listed; user 10 is stored but not returned.
        assertEquals(listOf(user(20)), favorites.getFavorites().value())

        // Toggling twice with true leaves user 10 listed once, so toggle sets the flag rather than
        // flipping it.
        favorites.toggle(10, true)
        favorites.toggle(10, true)
        assertEquals(listOf(user(10), user(20)), favorites.getFavorites().value())
        favorites.toggle(20, false)
        assertEquals(listOf(user(10)), favorites.getFavorites().value())
    }
}
