/*
 * Keeps cached users with a remote flag in one table: the user's 13 columns, unprefixed, plus
 * remote. Rows are written through INSERT OR REPLACE and read back as plain Users. Only rows with
 * remote set are observed, so toggle can hide or show a cached user without deleting the row.
 */
package it.dorrozo.dating.model.room

import androidx.lifecycle.LiveData
import androidx.room.EntityInsertionAdapter
import androidx.room.RoomDatabase
import androidx.sqlite.db.SupportSQLiteStatement
import it.dorrozo.dating.model.FavoriteUser
import it.dorrozo.dating.model.User

/**
 * The favourite users' cache (FavoriteUser table); `remote` tells whether the server holds the
 * user as a favourite. AppDatabase hands it out as getFavoriteUserDao().
 */
interface FavoriteUserDao {

    /** The users the server holds as favourites. */
    fun getFavorites(): LiveData<List<User>>

    /** Stores a user; one with a stored id replaces it. */
    suspend fun insert(favorite: FavoriteUser)

    /** The server accepted adding ([favorite]) or removing the stored user [userId]. */
    suspend fun toggle(userId: Long, favorite: Boolean)
}

class FavoriteUserDaoImpl(private val db: RoomDatabase) : FavoriteUserDao {

    private val insertFavorite = object : EntityInsertionAdapter<FavoriteUser>(db) {
        // remote comes first, so the user binds from index 2 to 14.
        override fun createQuery() =
            insertSql("INSERT OR REPLACE", "FavoriteUser", listOf("remote") + userColumns(""))

        override fun bind(stmt: SupportSQLiteStatement, value: FavoriteUser) {
            stmt.bindLong(1, if (value.remote) 1 else 0)
            stmt.bindUser(2, value.user)
        }
    }

    /**
     * The argument true binds as 1, the value the binder writes for a remote favourite.
     */
    override fun getFavorites() = db.liveList(
        arrayOf("FavoriteUser"), "SELECT * FROM `FavoriteUser` WHERE `remote` = ?", true
    ) { getUser("")!! }

    override suspend fun insert(favorite: FavoriteUser) =
        db.write { insertFavorite.insert(favorite) }

    override suspend fun toggle(userId: Long, favorite: Boolean) {
        // Changes only a stored row; for a userId not in the table it updates nothing and adds no
        // row.
        db.execute("UPDATE `FavoriteUser` SET `remote` = ? WHERE `id` = ?", favorite, userId)
    }
}
