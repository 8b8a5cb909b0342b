/*
 * Implements the chat cache by hand on Room's adapters and the DaoSupport helpers. Each chat row
 * has three own columns followed by the embedded user's 13 columns under the u_ prefix. One column
 * list drives the INSERT, the UPDATE and the binder, so their orders always agree. Writes are an
 * update-then-insert pair in one transaction, and reads come from ChatView as LiveData.
 */
package it.dorrozo.dating.model.room

import androidx.lifecycle.LiveData
import androidx.room.EntityDeletionOrUpdateAdapter
import androidx.room.EntityInsertionAdapter
import androidx.room.RoomDatabase
import androidx.sqlite.db.SupportSQLiteStatement
import it.dorrozo.dating.model.Chat
import it.dorrozo.dating.model.ChatEntity

/**
 * The chat list's cache: the Chat table, read back through ChatView with each chat's last message.
 */
interface ChatDao {

    /** Chats with their latest message, most recently modified first. */
    fun getChats(): LiveData<List<Chat>>

    /** Adds new chats and updates cached ones in place, so their messages stay. */
    suspend fun insert(chats: List<ChatEntity>)

    /** Deletes the chat; its messages go with it (ON DELETE CASCADE). */
    suspend fun delete(chatId: Long)
}

class ChatDaoImpl(private val db: RoomDatabase) : ChatDao {

    /**
     * 16 columns in all: id, newMessages and lastModified, then u_id through u_accountStatus.
     */
    private val columns = listOf("id", "newMessages", "lastModified") + userColumns("u_")

    // INSERT OR REPLACE would delete the old row first and cascade to its messages, so a cached
    // chat is updated and only the others are inserted.
    private val insertChat = object : EntityInsertionAdapter<ChatEntity>(db) {
        override fun createQuery() = insertSql("INSERT OR IGNORE", "Chat", columns)
        override fun bind(stmt: SupportSQLiteStatement, value: ChatEntity) = bindChat(stmt, value)
    }

    private val updateChat = object : EntityDeletionOrUpdateAdapter<ChatEntity>(db) {
        // The SET list includes id itself, bound to the same value. The WHERE id takes index 17,
        // which is columns.size + 1.
        override fun createQuery() =
            "UPDATE `Chat` SET ${columns.joinToString(",") { "`$it` = ?" }} WHERE `id` = ?"

        override fun bind(stmt: SupportSQLiteStatement, value: ChatEntity) {
            bindChat(stmt, value)
            stmt.bindLong(columns.size + 1, value.id)
        }
    }

    /**
     * Binds indexes 1 to 16 in the order of columns.
     */
    private fun bindChat(stmt: SupportSQLiteStatement, chat: ChatEntity) {
        stmt.bindLong(1, chat.id)
        stmt.bindLong(2, chat.newMessages.toLong())
        stmt.bindLong(3, chat.lastModified)
        stmt.bindUser(4, chat.user)
    }

    /**
     * getUser is asserted non-null, so a row without its user id fails the read. getMessage may be
     * null for a chat with no messages.
     */
    override fun getChats() = db.liveList(arrayOf("ChatView"), "SELECT * FROM ChatView") {
        Chat(
            getLong(column("id")),
            getUser("u_")!!,
            getInt(column("newMessages")),
            getMessage("m_"),
            getLong(column("lastModified"))
        )
    }

    override suspend fun insert(chats: List<ChatEntity>) = db.write {
        // In one transaction, the update changes only chats already cached, then INSERT OR IGNORE
        // adds only the missing ones. Each chat is written once, and no row is deleted.
        updateChat.handleMultiple(chats)
        insertChat.insert(chats)
    }

    override suspend fun delete(chatId: Long) {
        db.execute("DELETE FROM `Chat` WHERE `id` = ?", chatId)
    }
}
