/*
 * Room database implementation for the single network_picture table at schema version 1.
 * createOpenHelper gives a RoomOpenHelper a delegate that creates, drops and validates the schema,
 * createInvalidationTracker observes that table, and networkPictureDao lazily builds one shared
 * DAO. On open, the delegate stores the database and starts invalidation tracking before any user
 * callbacks run.
 */
package com.welvafen.camera.ui.gallery;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class AppDatabase_Impl extends AppDatabase {
  // Volatile so the unlocked null check in networkPictureDao sees an instance written by another
  // thread under the lock.
  private volatile NetworkPictureDao _networkPictureDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
    // The identity hash passed after the delegate must match the value written into
    // room_master_table, or RoomOpenHelper rejects the file on a later open.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase db) {
        // Mirrors NetworkPicture: id is a non-null autoincrement key, and url and path are
        // nullable TEXT. IF NOT EXISTS keeps the statement harmless when the table already exists.
        db.execSQL("CREATE TABLE IF NOT EXISTS `network_picture` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `url` TEXT, `path` TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE on a fixed id keeps a single row, so the stored hash is overwritten
        // rather than duplicated.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '067cb82264b3158f12ab8dab5596a941')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase db) {
        // Runs during a destructive migration, so registered callbacks are told after the table is
        // gone.
        db.execSQL("DROP TABLE IF EXISTS `network_picture`");
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(db);
          }
        }
      }

      @Override
      public void onCreate(SupportSQLiteDatabase db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase db) {
        // mDatabase is set and tracking started first, so user onOpen callbacks see a usable
        // instance.
        mDatabase = db;
        internalInitInvalidationTracker(db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase db) {
        DBUtil.dropFtsSyncTriggers(db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase db) {
      }

      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase db) {
        // Expected shape: id is at primary-key position 1 and NOT NULL, while url and path are at
        // position 0 (not in the key) and nullable. No foreign keys or indices are expected.
        final HashMap<String, TableInfo.Column> _columnsNetworkPicture = new HashMap<String, TableInfo.Column>(3);
        _columnsNetworkPicture.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNetworkPicture.put("url", new TableInfo.Column("url", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNetworkPicture.put("path", new TableInfo.Column("path", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysNetworkPicture = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesNetworkPicture = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoNetworkPicture = new TableInfo("network_picture", _columnsNetworkPicture, _foreignKeysNetworkPicture, _indicesNetworkPicture);
        final TableInfo _existingNetworkPicture = TableInfo.read(db, "network_picture");
        // Equality covers columns, foreign keys and indices. A drift such as a missing path column
        // fails validation with both descriptions in the message.
        if (!_infoNetworkPicture.equals(_existingNetworkPicture)) {
          return new RoomOpenHelper.ValidationResult(false, "network_picture(com.welvafen.camera.ui.gallery.NetworkPicture).\n"
                  + " Expected:\n" + _infoNetworkPicture + "\n"
                  + " Found:\n" + _existingNetworkPicture);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "067cb82264b3158f12ab8dab5596a941", "dbc4a70d5b6643ff930a63451bc07ea7");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // There are no shadow tables or views, so observers can only watch network_picture.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "network_picture");
  }

  @Override
  public void clearAllTables() {
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `network_picture`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // Room checks this list against the converters supplied in the configuration.
    _typeConvertersMap.put(NetworkPictureDao.class, NetworkPictureDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  public List<Migration> getAutoMigrations(
      @NonNull Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    List<Migration> autoMigrations = new ArrayList<Migration>();
    return autoMigrations;
  }

  @Override
  public NetworkPictureDao networkPictureDao() {
    // Double-checked locking. The fast path avoids the lock once the DAO exists, and the second
    // check stops two threads from each creating one.
    if (_networkPictureDao != null) {
      return _networkPictureDao;
    } else {
      synchronized(this) {
        if(_networkPictureDao == null) {
          _networkPictureDao = new NetworkPictureDao_Impl(this);
        }
        return _networkPictureDao;
      }
    }
  }
}
