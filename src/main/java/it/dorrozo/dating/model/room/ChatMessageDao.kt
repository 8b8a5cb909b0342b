/*
 * Implements the message store by hand. One INSERT OR REPLACE serves both new messages (id 0) and
 * rewrites of stored ones, and rows are mapped back with getMessage. Delivery of an outgoing
 * message is recorded by matching its tag and setting the server's id. Every write runs in a
 * transaction on Room's query executor, and getMessages emits again whenever the table changes.
 */
package it.dorrozo.dating.model.room

import androidx.lifecycle.LiveData
import androidx.room.EntityInsertionAdapter
import androidx.room.RoomDatabase
import androidx.sqlite.db.SupportSQLiteStatement
import it.dorrozo.dating.model.ChatMessage

/**
 * The messages of the cached chats (ChatMessage table). A message needs its chat cached first.
 */
interface ChatMessageDao {

    /** The chat's messages, oldest first. */
    fun getMessages(chatId: Long): LiveData<List<ChatMessage>>

    /**
     * Stores a message and gives its local id: a new row when id is 0, else the stored row is
     * replaced (e.g. after setNeedsRedelivery or setPendingDelivery).
     */
    suspend fun insert(message: ChatMessage): Long

    /** Stores server messages; one already stored under the same serverId is replaced. */
    suspend fun insert(messages: List<ChatMessage>)

    /** The server confirmed the message sent with [tag]: it is delivered as [serverId]. */
    suspend fun setDelivered(tag: String, serverId: Long)

    suspend fun delete(message: ChatMessage)
}

class ChatMessageDaoImpl(private val db: RoomDatabase) : ChatMessageDao {

    private val insertMessage = object : EntityInsertionAdapter<ChatMessage>(db) {
        // nullif: an id of 0 lets SQLite give the next one, as Room does for autoGenerate keys.
        override fun createQuery() =
            "INSERT OR REPLACE INTO `ChatMessage` (`id`,`serverId`,`chatId`,`userId`,`message`,`type`,`timeSeconds`,`hasStopwords`,`isNew`,`tag`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?)"

        override fun bind(stmt: SupportSQLiteStatement, value: ChatMessage) {
            // The id is bound as it is; the SQL's nullif turns 0 into NULL.
            stmt.bindLong(1, value.id)
            // A message without a serverId stores NULL there.
            value.serverId?.let { stmt.bindLong(2, it) } ?: stmt.bindNull(2)
            stmt.bindLong(3, value.chatId)
            stmt.bindLong(4, value.userId)
            stmt.bindString(5, value.message)
            stmt.bindString(6, value.type)
            stmt.bindLong(7, value.timeSeconds)
            stmt.bindLong(8, if (value.hasStopwords) 1 else 0)
            stmt.bindLong(9, if (value.isNew) 1 else 0)
            // A null tag stores NULL, and such a row can never be matched by setDelivered.
            value.tag?.let { stmt.bindString(10, it) } ?: stmt.bindNull(10)
        }
    }

    /**
     * timeSeconds only sorts by the second, so id breaks ties and gives messages from the same
     * second a stable order.
     */
    override fun getMessages(chatId: Long) = db.liveList(
        arrayOf("ChatMessage"),
        "SELECT * FROM `ChatMessage` WHERE `chatId` = ? ORDER BY `timeSeconds`, `id`",
        chatId
    ) { getMessage("")!! }

    /**
     * Returns the rowid SQLite assigned to a new row, or the given id when a stored row was
     * replaced.
     */
    override suspend fun insert(message: ChatMessage) =
        db.write { insertMessage.insertAndReturnId(message) }

    override suspend fun insert(messages: List<ChatMessage>) =
        db.write { insertMessage.insert(messages) }

    // OR REPLACE: a copy of the message that came with the history under this serverId goes.
    override suspend fun setDelivered(tag: String, serverId: Long) {
        // When no row carries the tag, nothing changes.
        db.execute("UPDATE OR REPLACE `ChatMessage` SET `serverId` = ? WHERE `tag` = ?", serverId, tag)
    }

    override suspend fun delete(message: ChatMessage) {
        // Only the id is used; the message's other fields play no part.
        db.execute("DELETE FROM `ChatMessage` WHERE `id` = ?", message.id)
    }
}
