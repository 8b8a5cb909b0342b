/*
 * Shared plumbing for the hand-written DAOs: column lists and SQL built from them, binders and
 * readers for an embedded User and a ChatMessage, and database helpers. Readers find columns by
 * name, so they work on any query that carries the expected prefixed names. Binders work by
 * position, so USER_COLUMNS and bindUser must list the fields in the same order. write runs a
 * block in a transaction on the query executor, and execute is write applied to one statement.
 */
package it.dorrozo.dating.model.room

import android.database.Cursor
import androidx.lifecycle.LiveData
import androidx.room.RoomDatabase
import androidx.room.util.CursorUtil
import androidx.room.util.DBUtil
import androidx.sqlite.db.SimpleSQLiteQuery
import androidx.sqlite.db.SupportSQLiteStatement
import it.dorrozo.dating.model.ChatMessage
import it.dorrozo.dating.model.User
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.withContext
import java.util.concurrent.Callable

/*
 * What Room would generate for the hand-made DAOs of AppDatabase_Impl: column lists of the
 * embedded User, cursor readers and statement binders, and the run-off-main-thread helpers.
 */

private val USER_COLUMNS = listOf(
    "id", "username", "age", "gender", "distance", "picFullSize", "picThumb",
    "isOnline", "isLiked", "isMatch", "isBlocked", "isEnabled", "accountStatus"
)

/** Column names of an embedded User under [prefix] ("u_" in Chat, "user" in Notification). */
internal fun userColumns(prefix: String) = USER_COLUMNS.map { prefix + it }

/**
 * One placeholder per column, in list order. For example, verb INSERT OR IGNORE, table Chat and
 * columns [id, u_id] give INSERT OR IGNORE INTO `Chat` (`id`,`u_id`) VALUES (?,?).
 */
internal fun insertSql(verb: String, table: String, columns: List<String>) =
    "$verb INTO `$table` (${columns.joinToString(",") { "`$it`" }}) VALUES (${columns.joinToString(",") { "?" }})"

/** Binds [user] from [index] on, or nulls for an absent one. */
internal fun SupportSQLiteStatement.bindUser(index: Int, user: User?) {
    // All 13 positions are nulled, so a statement reused from an earlier row keeps none of that
    // row's values.
    if (user == null) {
        USER_COLUMNS.indices.forEach { bindNull(index + it) }
        return
    }
    // Positions follow USER_COLUMNS: index is id, +4 is distance, +7 to +11 are the five flags and
    // +12 is accountStatus. Starting from 4 in Chat, this ends at 16.
    bindLong(index, user.id)
    bindString(index + 1, user.username)
    bindLong(index + 2, user.age.toLong())
    bindLong(index + 3, user.gender.toLong())
    bindDouble(index + 4, user.distance)
    bindString(index + 5, user.picFullSize)
    bindString(index + 6, user.picThumb)
    listOf(user.isOnline, user.isLiked, user.isMatch, user.isBlocked, user.isEnabled)
        .forEachIndexed { i, flag -> bindLong(index + 7 + i, if (flag) 1 else 0) }
    bindLong(index + 12, user.accountStatus.toLong())
}

/**
 * Throws for a missing column instead of returning -1.
 */
internal fun Cursor.column(name: String) = CursorUtil.getColumnIndexOrThrow(this, name)

/**
 * Any non-zero integer reads as true, matching the 1 and 0 the binders write.
 */
internal fun Cursor.flag(name: String) = getInt(column(name)) != 0

/** The embedded User under [prefix], or null when its id column is null. */
internal fun Cursor.getUser(prefix: String): User? {
    // A null id stands for an absent user, such as a notification stored without one.
    if (isNull(column(prefix + "id"))) return null
    return User(
        getLong(column(prefix + "id")),
        getString(column(prefix + "username")),
        getInt(column(prefix + "age")),
        getInt(column(prefix + "gender")),
        getDouble(column(prefix + "distance")),
        getString(column(prefix + "picFullSize")),
        getString(column(prefix + "picThumb")),
        flag(prefix + "isOnline"),
        flag(prefix + "isLiked"),
        flag(prefix + "isMatch"),
        flag(prefix + "isBlocked"),
        flag(prefix + "isEnabled"),
        getInt(column(prefix + "accountStatus"))
    )
}

/** The ChatMessage under [prefix] ("m_" in ChatView), or null when its id column is null. */
internal fun Cursor.getMessage(prefix: String): ChatMessage? {
    if (isNull(column(prefix + "id"))) return null
    // serverId is nullable, so it is checked before getLong, which would read NULL as 0.
    val serverId = column(prefix + "serverId")
    return ChatMessage(
        getLong(column(prefix + "id")),
        if (isNull(serverId)) null else getLong(serverId),
        getLong(column(prefix + "chatId")),
        getLong(column(prefix + "userId")),
        getString(column(prefix + "message")),
        getString(column(prefix + "type")),
        getLong(column(prefix + "timeSeconds")),
        flag(prefix + "hasStopwords"),
        flag(prefix + "isNew"),
        getString(column(prefix + "tag"))
    )
}

/**
 * A list query that Room's InvalidationTracker runs again whenever one of [tables] changes.
 */
internal fun <T> RoomDatabase.liveList(
    tables: Array<String>, sql: String, vararg args: Any?, read: Cursor.() -> T
): LiveData<List<T>> {
    // The args bind to the ? marks in order; Booleans bind as 1 or 0, and Longs bind as integers.
    val query = SimpleSQLiteQuery(sql, args)
    // The false means the query runs outside a transaction. The LiveData reruns it on the query
    // executor while observed, whenever a listed table is invalidated.
    return invalidationTracker.createLiveData(tables, false, Callable {
        // Reads rows until the cursor runs out. A reader that returned null would end the list at
        // that row, which is why callers assert their readers non-null.
        DBUtil.query(this, query, false).use { cursor ->
            generateSequence { if (cursor.moveToNext()) cursor.read() else null }.toList()
        }
    })
}

/** Runs [block] in a transaction on the query executor, as Room's suspend DAO methods do. */
internal suspend fun <T> RoomDatabase.write(block: () -> T): T =
    withContext(queryExecutor.asCoroutineDispatcher()) { runInTransaction(Callable(block)) }

/** One UPDATE or DELETE statement with its arguments bound; gives the rows it changed. */
internal suspend fun RoomDatabase.execute(sql: String, vararg args: Any?): Int = write {
    // The statement is compiled inside write's transaction, and its args follow the same binding
    // as liveList's, so (true, 5L) binds 1 and 5.
    compileStatement(sql).run {
        SimpleSQLiteQuery.bind(this, args)
        // The count of changed rows, which is 0 when nothing matched.
        executeUpdateDelete()
    }
}
