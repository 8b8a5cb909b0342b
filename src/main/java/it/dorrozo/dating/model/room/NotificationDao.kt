/*
 * Hand-written notification store: six own columns plus an embedded user under the user prefix.
 * Rows are written with INSERT OR REPLACE and read back newest first as LiveData. delete and clear
 * are single statements through execute, and every write refreshes the observers of
 * getNotifications through the table's invalidation.
 */
package it.dorrozo.dating.model.room

import androidx.lifecycle.LiveData
import androidx.room.EntityInsertionAdapter
import androidx.room.RoomDatabase
import androidx.sqlite.db.SupportSQLiteStatement
import it.dorrozo.dating.model.Notification

/**
 * The notifications' cache (Notification table); AppDatabase hands it out as getNotificationDao().
 */
interface NotificationDao {

    /** Newest first. */
    fun getNotifications(): LiveData<List<Notification>>

    /** Stores notifications; one with a stored id replaces it. */
    suspend fun insert(notifications: List<Notification>)

    suspend fun delete(notificationId: Long)

    suspend fun clear()
}

class NotificationDaoImpl(private val db: RoomDatabase) : NotificationDao {

    private val insertNotification = object : EntityInsertionAdapter<Notification>(db) {
        // 19 columns: the six listed, then userid through useraccountStatus.
        override fun createQuery() = insertSql(
            "INSERT OR REPLACE", "Notification",
            listOf("id", "type", "timeSeconds", "isNew", "isVisible", "status") + userColumns("user")
        )

        override fun bind(stmt: SupportSQLiteStatement, value: Notification) {
            stmt.bindLong(1, value.id)
            stmt.bindString(2, value.type)
            stmt.bindLong(3, value.timeSeconds)
            stmt.bindLong(4, if (value.isNew) 1 else 0)
            stmt.bindLong(5, if (value.isVisible) 1 else 0)
            stmt.bindLong(6, value.status.toLong())
            // Binds from index 7; a notification without a user binds NULL into all 13 user
            // columns.
            stmt.bindUser(7, value.user)
        }
    }

    /**
     * Notifications from the same second come with the higher id first.
     */
    override fun getNotifications() = db.liveList(
        arrayOf("Notification"),
        "SELECT * FROM `Notification` ORDER BY `timeSeconds` DESC, `id` DESC"
    ) {
        // user may be null here, unlike in ChatDao, because getUser's result isn't asserted.
        Notification(
            getLong(column("id")),
            getString(column("type")),
            getUser("user"),
            getLong(column("timeSeconds")),
            flag("isNew"),
            flag("isVisible"),
            getInt(column("status"))
        )
    }

    override suspend fun insert(notifications: List<Notification>) =
        db.write { insertNotification.insert(notifications) }

    override suspend fun delete(notificationId: Long) {
        db.execute("DELETE FROM `Notification` WHERE `id` = ?", notificationId)
    }

    override suspend fun clear() {
        // Deletes every row, and observers then receive an empty list.
        db.execute("DELETE FROM `Notification`")
    }
}
