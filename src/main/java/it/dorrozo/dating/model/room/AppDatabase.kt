package it.dorrozo.dating.model.room

import androidx.room.RoomDatabase

/**
 * Room generates the implementation, and each abstract getter returns one DAO.
 */
abstract class AppDatabase : RoomDatabase() {

    abstract fun getProfileDao(): FavoriteUserDao

    abstract fun getMatchDao(): FavoriteDao

    abstract fun getAlbumDao(): AlbumDao

    abstract fun getCacheDao(): CacheDao
}
