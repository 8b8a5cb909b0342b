/*
 * Room database implementation with schema version 7, four tables (Chat, ChatMessage,
 * Notification, FavoriteUser) and one view (ChatView). Each DAO getter builds its implementation
 * once, on first use, and passes this database to it. createOpenHelper wires a RoomOpenHelper
 * delegate into the configured SQLite helper factory. That delegate creates the schema on a fresh
 * file, drops it on destructive migration, turns on foreign keys and invalidation tracking on each
 * open, and compares the on-disk schema with the expected one. clearAllTables empties every table
 * inside one transaction and then compacts the file.
 */
package it.dorrozo.dating.model.room;

import android.os.Build;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.room.util.ViewInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

@SuppressWarnings("unchecked")
public final class AppDatabase_Impl extends AppDatabase {
  /**
   * Each DAO field is volatile so that the unlocked null check in its getter sees a fully
   * constructed instance published by another thread; null means the DAO has not been requested
   * yet.
   */
  private volatile ChatDao chatDao;

  private volatile ChatMessageDao chatMessageDao;

  private volatile NotificationDao notificationDao;

  private volatile FavoriteUserDao favoriteUserDao;

  /**
   * Double-checked lazy init: the fast path returns the cached DAO without locking, and only the
   * first callers contend on the database monitor.
   */
  @Override
  public ChatDao getChatDao() {
    if (chatDao != null) {
      return chatDao;
    } else {
      synchronized(this) {
        // Re-checked under the lock because two threads can both see null on the fast path;
        // without this second check each would build its own ChatDaoImpl.
        if(chatDao == null) {
          chatDao = new ChatDaoImpl(this);
        }
        return chatDao;
      }
    }
  }

  /**
   * Same lazy, locked, build-once pattern as getChatDao, sharing the same monitor.
   */
  @Override
  public ChatMessageDao getChatMessageDao() {
    if (chatMessageDao != null) {
      return chatMessageDao;
    } else {
      synchronized(this) {
        if(chatMessageDao == null) {
          chatMessageDao = new ChatMessageDaoImpl(this);
        }
        return chatMessageDao;
      }
    }
  }

  /**
   * Same lazy, locked, build-once pattern; all four getters lock on this, so they never build DAOs
   * in parallel.
   */
  @Override
  public NotificationDao getNotificationDao() {
    if (notificationDao != null) {
      return notificationDao;
    } else {
      synchronized(this) {
        if(notificationDao == null) {
          notificationDao = new NotificationDaoImpl(this);
        }
        return notificationDao;
      }
    }
  }

  /**
   * Same lazy, locked, build-once pattern as the other DAO getters.
   */
  @Override
  public FavoriteUserDao getFavoriteUserDao() {
    if (favoriteUserDao != null) {
      return favoriteUserDao;
    } else {
      synchronized(this) {
        if(favoriteUserDao == null) {
          favoriteUserDao = new FavoriteUserDaoImpl(this);
        }
        return favoriteUserDao;
      }
    }
  }

  /**
   * Deletes all rows from every table in one transaction, then checkpoints the WAL and vacuums the
   * file. It blocks on disk I/O, so it refuses to run on the main thread.
   */
  @Override
  public void clearAllTables() {
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    final boolean _supportsDeferForeignKeys = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP;
    try {
      if (!_supportsDeferForeignKeys) {
        _db.execSQL("PRAGMA foreign_keys = FALSE");
      }
      super.beginTransaction();
      if (_supportsDeferForeignKeys) {
        _db.execSQL("PRAGMA defer_foreign_keys = TRUE");
      }
      // Chat is emptied before ChatMessage. With foreign keys active, the ON DELETE CASCADE on
      // ChatMessage.chatId already removes its rows, and the later DELETE clears anything left
      // over.
      _db.execSQL("DELETE FROM `Chat`");
      _db.execSQL("DELETE FROM `ChatMessage`");
      _db.execSQL("DELETE FROM `Notification`");
      _db.execSQL("DELETE FROM `FavoriteUser`");
      // Only marks the transaction as successful; the commit happens in endTransaction in the
      // finally block, so an exception in any DELETE rolls back every table.
      super.setTransactionSuccessful();
    } finally {
      // Runs even when a DELETE throws, so the transaction is always closed and, on older API
      // levels, foreign keys are always re-enabled.
      super.endTransaction();
      if (!_supportsDeferForeignKeys) {
        _db.execSQL("PRAGMA foreign_keys = TRUE");
      }
      // A FULL checkpoint copies the write-ahead log back into the main file before VACUUM. The
      // returned cursor is closed at once because only the side effect matters.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM fails inside a transaction, so it is skipped when the caller still holds an outer
      // transaction that endTransaction did not close.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  /**
   * Tells the tracker which tables to watch, so observers are told when the data they query
   * changes.
   */
  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Empty because no table here has a shadow (full-text) table to map back.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    // The view is mapped to the tables it reads, so an observer of ChatView is notified when
    // either Chat or ChatMessage changes.
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(1);
    HashSet<String> _tables = new HashSet<String>(2);
    _tables.add("Chat");
    _tables.add("ChatMessage");
    _viewTables.put("chatview", _tables);
    // All four base tables are listed; the view itself is not, since it is covered through the
    // view-to-table map above.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "Chat","ChatMessage","Notification","FavoriteUser");
  }

  /**
   * Builds the platform SQLite helper with a RoomOpenHelper callback that checks the schema
   * version and hash whenever the file is opened.
   */
  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
    // Version 7 is the schema version handed to SQLite. The two hash strings after the delegate
    // are what RoomOpenHelper compares with the hash stored in room_master_table, and the first
    // one equals the value written by createAllTables.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(7) {
      // Runs only when the database file is new or was wiped. Tables and indices use IF NOT
      // EXISTS, while the view is created without it.
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Chat keeps the other user's profile inline in nullable u_-prefixed columns, so a chat
        // row can exist without any user data.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Chat` (`id` INTEGER NOT NULL, `newMessages` INTEGER NOT NULL, `lastModified` INTEGER NOT NULL, `u_id` INTEGER, `u_username` TEXT, `u_age` INTEGER, `u_gender` INTEGER, `u_distance` REAL, `u_picFullSize` TEXT, `u_picThumb` TEXT, `u_isOnline` INTEGER, `u_isLiked` INTEGER, `u_isMatch` INTEGER, `u_isBlocked` INTEGER, `u_isEnabled` INTEGER, `u_accountStatus` INTEGER, PRIMARY KEY(`id`))");
        // Deleting a Chat row removes its messages through the cascade, but only on connections
        // where onOpen has turned foreign keys on.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `ChatMessage` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `serverId` INTEGER, `chatId` INTEGER NOT NULL, `userId` INTEGER NOT NULL, `message` TEXT NOT NULL, `type` TEXT NOT NULL, `timeSeconds` INTEGER NOT NULL, `hasStopwords` INTEGER NOT NULL, `isNew` INTEGER NOT NULL, `tag` TEXT, FOREIGN KEY(`chatId`) REFERENCES `Chat`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        // The unique index on serverId lets at most one local row exist per server id. Because
        // SQLite treats NULLs as distinct, any number of messages without a serverId may still
        // coexist.
        _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_ChatMessage_serverId` ON `ChatMessage` (`serverId`)");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_ChatMessage_chatId` ON `ChatMessage` (`chatId`)");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_ChatMessage_tag` ON `ChatMessage` (`tag`)");
        // Notification inlines its user profile in user-prefixed nullable columns; the prefix has
        // no separator, unlike Chat's u_ prefix.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Notification` (`id` INTEGER NOT NULL, `type` TEXT NOT NULL, `timeSeconds` INTEGER NOT NULL, `isNew` INTEGER NOT NULL, `isVisible` INTEGER NOT NULL, `status` INTEGER NOT NULL, `userid` INTEGER, `userusername` TEXT, `userage` INTEGER, `usergender` INTEGER, `userdistance` REAL, `userpicFullSize` TEXT, `userpicThumb` TEXT, `userisOnline` INTEGER, `userisLiked` INTEGER, `userisMatch` INTEGER, `userisBlocked` INTEGER, `userisEnabled` INTEGER, `useraccountStatus` INTEGER, PRIMARY KEY(`id`))");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_Notification_type` ON `Notification` (`type`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `FavoriteUser` (`remote` INTEGER NOT NULL, `id` INTEGER NOT NULL, `username` TEXT NOT NULL, `age` INTEGER NOT NULL, `gender` INTEGER NOT NULL, `distance` REAL NOT NULL, `picFullSize` TEXT NOT NULL, `picThumb` TEXT NOT NULL, `isOnline` INTEGER NOT NULL, `isLiked` INTEGER NOT NULL, `isMatch` INTEGER NOT NULL, `isBlocked` INTEGER NOT NULL, `isEnabled` INTEGER NOT NULL, `accountStatus` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        // Left join, so a chat with no messages still appears with all m_ columns null. The join
        // keeps only the message whose timeSeconds equals the chat's maximum. For example, chat 5
        // with messages at 100 and 200 yields one row with m_timeSeconds 200, but two messages
        // sharing that maximum give two rows. Rows are ordered newest chat first, then highest
        // message id.
        _db.execSQL("CREATE VIEW `ChatView` AS select c.*, m.id m_id, m.serverId m_serverId, m.chatId m_chatId, m.userId m_userId, m.message m_message,\n" +
                "m.type m_type, m.timeSeconds m_timeSeconds, m.isNew m_isNew, m.hasStopwords m_hasStopwords, m.tag m_tag \n" +
                "from Chat c left join ChatMessage m\n" +
                "on c.id=m.chatId and m_timeSeconds = (select max(timeSeconds) from ChatMessage m where m.chatId=c.id)\n" +
                "order by c.lastModified desc, m.id desc");
        // The fixed-id row holds the identity hash that RoomOpenHelper reads on later opens to
        // detect a schema that changed without a migration.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'd0b7b47fe944e9ebf88280db97384240')");
      }

      // Called for a destructive migration: every table and the view are dropped so that
      // createAllTables can rebuild them empty.
      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `Chat`");
        _db.execSQL("DROP TABLE IF EXISTS `ChatMessage`");
        _db.execSQL("DROP TABLE IF EXISTS `Notification`");
        _db.execSQL("DROP TABLE IF EXISTS `FavoriteUser`");
        // The view is dropped after the tables it reads from; it is removed by name in its own
        // statement.
        _db.execSQL("DROP VIEW IF EXISTS `ChatView`");
        // Registered RoomDatabase callbacks are told after the drop, so they can react to the loss
        // of every row.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      // Runs after createAllTables on a brand-new file; it only forwards the event to the
      // registered callbacks in list order.
      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      // Runs on every open, whether the file was created, migrated or already current.
      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // Keeps the open connection on the database object so that later work uses this same
        // connection.
        mDatabase = _db;
        // SQLite turns foreign key enforcement off on each new connection, so the ChatMessage
        // cascade would not work without setting this on every open.
        _db.execSQL("PRAGMA foreign_keys = ON");
        // Sets up change tracking on this connection before any callback can run queries, so no
        // write goes unnoticed by observers.
        AppDatabase_Impl.this.internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      // Runs before migrations and removes any full-text sync triggers, so migration steps can
      // alter tables without old triggers firing.
      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        DBUtil.dropFtsSyncTriggers(_db);
      }

      // Builds the expected description of each table and the view and compares it with what is on
      // disk. It stops at the first mismatch and returns both forms in the message.
      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        final HashMap<String, TableInfo.Column> _columnsChat = new HashMap<String, TableInfo.Column>(16);
        // The arguments are name, SQL type, NOT NULL, position in the primary key (0 means not
        // part of it), default value and how the column was created. Here id is the only key
        // column.
        _columnsChat.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null,  1));
        _columnsChat.put("newMessages", new TableInfo.Column("newMessages", "INTEGER", true, 0, null,  1));
        _columnsChat.put("lastModified", new TableInfo.Column("lastModified", "INTEGER", true, 0, null,  1));
        _columnsChat.put("u_id", new TableInfo.Column("u_id", "INTEGER", false, 0, null,  1));
        _columnsChat.put("u_username", new TableInfo.Column("u_username", "TEXT", false, 0, null,  1));
        _columnsChat.put("u_age", new TableInfo.Column("u_age", "INTEGER", false, 0, null,  1));
        _columnsChat.put("u_gender", new TableInfo.Column("u_gender", "INTEGER", false, 0, null,  1));
        _columnsChat.put("u_distance", new TableInfo.Column("u_distance", "REAL", false, 0, null,  1));
        _columnsChat.put("u_picFullSize", new TableInfo.Column("u_picFullSize", "TEXT", false, 0, null,  1));
        _columnsChat.put("u_picThumb", new TableInfo.Column("u_picThumb", "TEXT", false, 0, null,  1));
        _columnsChat.put("u_isOnline", new TableInfo.Column("u_isOnline", "INTEGER", false, 0, null,  1));
        _columnsChat.put("u_isLiked", new TableInfo.Column("u_isLiked", "INTEGER", false, 0, null,  1));
        _columnsChat.put("u_isMatch", new TableInfo.Column("u_isMatch", "INTEGER", false, 0, null,  1));
        _columnsChat.put("u_isBlocked", new TableInfo.Column("u_isBlocked", "INTEGER", false, 0, null,  1));
        _columnsChat.put("u_isEnabled", new TableInfo.Column("u_isEnabled", "INTEGER", false, 0, null,  1));
        _columnsChat.put("u_accountStatus", new TableInfo.Column("u_accountStatus", "INTEGER", false, 0, null,  1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysChat = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesChat = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoChat = new TableInfo("Chat", _columnsChat, _foreignKeysChat, _indicesChat);
        // Reads the live table's columns, foreign keys and indices from the open connection, so
        // they can be compared with the expected set above.
        final TableInfo _existingChat = TableInfo.read(_db, "Chat");
        // Any difference in columns, nullability, keys or indices fails validation, and Chat is
        // checked before the other tables.
        if (! _infoChat.equals(_existingChat)) {
          return new RoomOpenHelper.ValidationResult(false, "Chat(it.dorrozo.dating.model.ChatEntity).\n"
                  + " Expected:\n" + _infoChat + "\n"
                  + " Found:\n" + _existingChat);
        }
        final HashMap<String, TableInfo.Column> _columnsChatMessage = new HashMap<String, TableInfo.Column>(10);
        _columnsChatMessage.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null,  1));
        _columnsChatMessage.put("serverId", new TableInfo.Column("serverId", "INTEGER", false, 0, null,  1));
        _columnsChatMessage.put("chatId", new TableInfo.Column("chatId", "INTEGER", true, 0, null,  1));
        _columnsChatMessage.put("userId", new TableInfo.Column("userId", "INTEGER", true, 0, null,  1));
        _columnsChatMessage.put("message", new TableInfo.Column("message", "TEXT", true, 0, null,  1));
        _columnsChatMessage.put("type", new TableInfo.Column("type", "TEXT", true, 0, null,  1));
        _columnsChatMessage.put("timeSeconds", new TableInfo.Column("timeSeconds", "INTEGER", true, 0, null,  1));
        _columnsChatMessage.put("hasStopwords", new TableInfo.Column("hasStopwords", "INTEGER", true, 0, null,  1));
        _columnsChatMessage.put("isNew", new TableInfo.Column("isNew", "INTEGER", true, 0, null,  1));
        _columnsChatMessage.put("tag", new TableInfo.Column("tag", "TEXT", false, 0, null,  1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysChatMessage = new HashSet<TableInfo.ForeignKey>(1);
        // Expected foreign key: chatId references Chat.id with ON DELETE CASCADE and ON UPDATE NO
        // ACTION, matching the CREATE TABLE statement.
        _foreignKeysChatMessage.add(new TableInfo.ForeignKey("Chat", "CASCADE", "NO ACTION",Arrays.asList("chatId"), Arrays.asList("id")));
        final HashSet<TableInfo.Index> _indicesChatMessage = new HashSet<TableInfo.Index>(3);
        // Only the serverId index is unique. The chatId and tag indices are plain lookup indices.
        _indicesChatMessage.add(new TableInfo.Index("index_ChatMessage_serverId", true, Arrays.asList("serverId")));
        _indicesChatMessage.add(new TableInfo.Index("index_ChatMessage_chatId", false, Arrays.asList("chatId")));
        _indicesChatMessage.add(new TableInfo.Index("index_ChatMessage_tag", false, Arrays.asList("tag")));
        final TableInfo _infoChatMessage = new TableInfo("ChatMessage", _columnsChatMessage, _foreignKeysChatMessage, _indicesChatMessage);
        final TableInfo _existingChatMessage = TableInfo.read(_db, "ChatMessage");
        if (! _infoChatMessage.equals(_existingChatMessage)) {
          return new RoomOpenHelper.ValidationResult(false, "ChatMessage(it.dorrozo.dating.model.ChatMessage).\n"
                  + " Expected:\n" + _infoChatMessage + "\n"
                  + " Found:\n" + _existingChatMessage);
        }
        final HashMap<String, TableInfo.Column> _columnsNotification = new HashMap<String, TableInfo.Column>(19);
        _columnsNotification.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null,  1));
        _columnsNotification.put("type", new TableInfo.Column("type", "TEXT", true, 0, null,  1));
        _columnsNotification.put("timeSeconds", new TableInfo.Column("timeSeconds", "INTEGER", true, 0, null,  1));
        _columnsNotification.put("isNew", new TableInfo.Column("isNew", "INTEGER", true, 0, null,  1));
        _columnsNotification.put("isVisible", new TableInfo.Column("isVisible", "INTEGER", true, 0, null,  1));
        _columnsNotification.put("status", new TableInfo.Column("status", "INTEGER", true, 0, null,  1));
        _columnsNotification.put("userid", new TableInfo.Column("userid", "INTEGER", false, 0, null,  1));
        _columnsNotification.put("userusername", new TableInfo.Column("userusername", "TEXT", false, 0, null,  1));
        _columnsNotification.put("userage", new TableInfo.Column("userage", "INTEGER", false, 0, null,  1));
        _columnsNotification.put("usergender", new TableInfo.Column("usergender", "INTEGER", false, 0, null,  1));
        _columnsNotification.put("userdistance", new TableInfo.Column("userdistance", "REAL", false, 0, null,  1));
        _columnsNotification.put("userpicFullSize", new TableInfo.Column("userpicFullSize", "TEXT", false, 0, null,  1));
        _columnsNotification.put("userpicThumb", new TableInfo.Column("userpicThumb", "TEXT", false, 0, null,  1));
        _columnsNotification.put("userisOnline", new TableInfo.Column("userisOnline", "INTEGER", false, 0, null,  1));
        _columnsNotification.put("userisLiked", new TableInfo.Column("userisLiked", "INTEGER", false, 0, null,  1));
        _columnsNotification.put("userisMatch", new TableInfo.Column("userisMatch", "INTEGER", false, 0, null,  1));
        _columnsNotification.put("userisBlocked", new TableInfo.Column("userisBlocked", "INTEGER", false, 0, null,  1));
        _columnsNotification.put("userisEnabled", new TableInfo.Column("userisEnabled", "INTEGER", false, 0, null,  1));
        _columnsNotification.put("useraccountStatus", new TableInfo.Column("useraccountStatus", "INTEGER", false, 0, null,  1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysNotification = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesNotification = new HashSet<TableInfo.Index>(1);
        _indicesNotification.add(new TableInfo.Index("index_Notification_type", false, Arrays.asList("type")));
        final TableInfo _infoNotification = new TableInfo("Notification", _columnsNotification, _foreignKeysNotification, _indicesNotification);
        final TableInfo _existingNotification = TableInfo.read(_db, "Notification");
        if (! _infoNotification.equals(_existingNotification)) {
          return new RoomOpenHelper.ValidationResult(false, "Notification(it.dorrozo.dating.model.Notification).\n"
                  + " Expected:\n" + _infoNotification + "\n"
                  + " Found:\n" + _existingNotification);
        }
        final HashMap<String, TableInfo.Column> _columnsFavoriteUser = new HashMap<String, TableInfo.Column>(14);
        _columnsFavoriteUser.put("remote", new TableInfo.Column("remote", "INTEGER", true, 0, null,  1));
        _columnsFavoriteUser.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null,  1));
        _columnsFavoriteUser.put("username", new TableInfo.Column("username", "TEXT", true, 0, null,  1));
        _columnsFavoriteUser.put("age", new TableInfo.Column("age", "INTEGER", true, 0, null,  1));
        _columnsFavoriteUser.put("gender", new TableInfo.Column("gender", "INTEGER", true, 0, null,  1));
        _columnsFavoriteUser.put("distance", new TableInfo.Column("distance", "REAL", true, 0, null,  1));
        _columnsFavoriteUser.put("picFullSize", new TableInfo.Column("picFullSize", "TEXT", true, 0, null,  1));
        _columnsFavoriteUser.put("picThumb", new TableInfo.Column("picThumb", "TEXT", true, 0, null,  1));
        _columnsFavoriteUser.put("isOnline", new TableInfo.Column("isOnline", "INTEGER", true, 0, null,  1));
        _columnsFavoriteUser.put("isLiked", new TableInfo.Column("isLiked", "INTEGER", true, 0, null,  1));
        _columnsFavoriteUser.put("isMatch", new TableInfo.Column("isMatch", "INTEGER", true, 0, null,  1));
        _columnsFavoriteUser.put("isBlocked", new TableInfo.Column("isBlocked", "INTEGER", true, 0, null,  1));
        _columnsFavoriteUser.put("isEnabled", new TableInfo.Column("isEnabled", "INTEGER", true, 0, null,  1));
        _columnsFavoriteUser.put("accountStatus", new TableInfo.Column("accountStatus", "INTEGER", true, 0, null,  1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysFavoriteUser = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesFavoriteUser = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoFavoriteUser = new TableInfo("FavoriteUser", _columnsFavoriteUser, _foreignKeysFavoriteUser, _indicesFavoriteUser);
        final TableInfo _existingFavoriteUser = TableInfo.read(_db, "FavoriteUser");
        if (! _infoFavoriteUser.equals(_existingFavoriteUser)) {
          return new RoomOpenHelper.ValidationResult(false, "FavoriteUser(it.dorrozo.dating.model.FavoriteUser).\n"
                  + " Expected:\n" + _infoFavoriteUser + "\n"
                  + " Found:\n" + _existingFavoriteUser);
        }
        // The view is checked against its full CREATE statement. This text has to stay identical
        // to the SQL in createAllTables, or a freshly created database would fail its own check.
        final ViewInfo _infoChatView = new ViewInfo("ChatView", "CREATE VIEW `ChatView` AS select c.*, m.id m_id, m.serverId m_serverId, m.chatId m_chatId, m.userId m_userId, m.message m_message,\n" +
                "m.type m_type, m.timeSeconds m_timeSeconds, m.isNew m_isNew, m.hasStopwords m_hasStopwords, m.tag m_tag \n" +
                "from Chat c left join ChatMessage m\n" +
                "on c.id=m.chatId and m_timeSeconds = (select max(timeSeconds) from ChatMessage m where m.chatId=c.id)\n" +
                "order by c.lastModified desc, m.id desc");
        // Reads the stored definition of the view from the open database so it can be compared
        // with the expected text.
        final ViewInfo _existingChatView = ViewInfo.read(_db, "ChatView");
        if (! _infoChatView.equals(_existingChatView)) {
          return new RoomOpenHelper.ValidationResult(false, "ChatView(it.dorrozo.dating.model.Chat).\n"
                  + " Expected:\n" + _infoChatView + "\n"
                  + " Found:\n" + _existingChatView);
        }
        // Reached only when all four tables and the view match; a null message signals success.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "d0b7b47fe944e9ebf88280db97384240", "7c466cad59b4a9cb1a66973ef488406e");
    // The helper is given the Room configuration's context, file name and the callback above.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context)
        .name(config.name)
        .callback(_openCallback)
        .build();
    // The factory from the configuration builds the actual helper, so the SQLite backend can be
    // swapped without changing this class.
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }
}
