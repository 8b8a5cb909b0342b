/*
 * Room database that hands out one DAO each for favorite users, notifications, chats and chat
 * messages.
 */
package it.dorrozo.dating.model.room

import androidx.room.RoomDatabase

abstract class AppDatabase : RoomDatabase() {

    abstract fun getFavoriteUserDao(): FavoriteUserDao

    abstract fun getNotificationDao(): NotificationDao

    abstract fun getChatDao(): ChatDao

    abstract fun getChatMessageDao(): ChatMessageDao
}
