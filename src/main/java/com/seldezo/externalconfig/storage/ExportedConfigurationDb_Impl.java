/*
 * Builds and manages the SQLite database that holds stored exported configuration values through
 * Room. createOpenHelper wires a RoomOpenHelper delegate that creates, drops, opens and validates
 * the single exported_values table, and the configuration's own open helper factory builds the
 * helper around that callback. onOpen keeps the database and starts invalidation tracking, which
 * createInvalidationTracker limits to exported_values. clearAllTables empties that table in a
 * transaction and then compacts the file. configurationDao lazily builds one DAO bound to this
 * database and returns that same instance to every later caller.
 */
package com.seldezo.externalconfig.storage;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.exported.ExportedValueDao;
import app.exported.ExportedValueDaoImpl;

public final class ExportedConfigurationDb_Impl extends ExportedConfigurationDb {
  /**
   * Set lazily by configurationDao. It is volatile so that a DAO written inside the synchronized
   * block is seen, fully built, by threads that read it on the unsynchronized fast path.
   */
  private volatile ExportedValueDaoImpl _configurationDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The 1 passed to the delegate is the schema version. The two strings after the delegate are
    // the identity hash and a legacy hash. On open, Room compares them with the hash stored in
    // room_master_table and refuses to use a file that matches neither.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase db) {
        // Columns and constraints here must agree with the TableInfo built in onValidateSchema.
        // `_id` is the integer primary key, and each NOT NULL column is marked notNull there.
        db.execSQL("CREATE TABLE IF NOT EXISTS `exported_values` (`configurable_value_key` TEXT NOT NULL, `pretty_name` TEXT, `value_category` INTEGER, `value_type` INTEGER NOT NULL, `default` TEXT NOT NULL, `external` TEXT, `trigger_restart` INTEGER NOT NULL, `_id` INTEGER NOT NULL, PRIMARY KEY(`_id`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Records the schema identity for later opens to check. INSERT OR REPLACE keeps a single
        // row with id 42 however often this runs.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'da2a043216eac34ba3b249d3e657b43b')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase db) {
        // Reached only on a destructive migration. The callbacks are told after the table is
        // already gone.
        db.execSQL("DROP TABLE IF EXISTS `exported_values`");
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
        // Stored before tracker setup and the user callbacks, so that code run from either sees
        // the open database.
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
        // Clears any full-text-search sync triggers before migrations touch the schema.
        DBUtil.dropFtsSyncTriggers(db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase db) {
      }

      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase db) {
        // Builds the expected shape of exported_values and compares it with what TableInfo.read
        // finds in the file. In each Column, the boolean is notNull and the next int is the
        // position in the primary key, so only `_id` has 1.
        final HashMap<String, TableInfo.Column> _columnsExportedValues = new HashMap<String, TableInfo.Column>(8);
        _columnsExportedValues.put("configurable_value_key", new TableInfo.Column("configurable_value_key", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsExportedValues.put("pretty_name", new TableInfo.Column("pretty_name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsExportedValues.put("value_category", new TableInfo.Column("value_category", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsExportedValues.put("value_type", new TableInfo.Column("value_type", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsExportedValues.put("default", new TableInfo.Column("default", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsExportedValues.put("external", new TableInfo.Column("external", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsExportedValues.put("trigger_restart", new TableInfo.Column("trigger_restart", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsExportedValues.put("_id", new TableInfo.Column("_id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysExportedValues = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesExportedValues = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoExportedValues = new TableInfo("exported_values", _columnsExportedValues, _foreignKeysExportedValues, _indicesExportedValues);
        final TableInfo _existingExportedValues = TableInfo.read(db, "exported_values");
        // Any difference in a column's name, type, nullability or key position fails validation.
        // The message prints both shapes so the mismatch can be read off.
        if (! _infoExportedValues.equals(_existingExportedValues)) {
          return new RoomOpenHelper.ValidationResult(false, "exported_values(com.seldezo.externalconfig.storage.StoredExportedValue).\n"
                  + " Expected:\n" + _infoExportedValues + "\n"
                  + " Found:\n" + _existingExportedValues);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "da2a043216eac34ba3b249d3e657b43b", "95e1e76ab8393691ef95504309306f22");
    // The database file name comes from the configuration, and the concrete helper comes from
    // whatever factory the configuration carries.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context).name(configuration.name).callback(_openCallback).build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // With empty shadow-table and view maps, only exported_values is watched. Observers of queries
    // on it are notified when it changes.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "exported_values");
  }

  @Override
  public void clearAllTables() {
    // Fails on the main thread unless the configuration allows main-thread queries.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `exported_values`");
      super.setTransactionSuccessful();
    } finally {
      // Runs even when the DELETE throws. The checkpoint and VACUUM below therefore happen after
      // the transaction has ended.
      super.endTransaction();
      // A full checkpoint moves WAL contents into the main file, so VACUUM can reclaim the space
      // the delete freed.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM cannot run inside a transaction, so it is skipped while an outer transaction is
      // still open on this connection.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // ExportedValueDao needs no type converters, so its list is empty.
    _typeConvertersMap.put(ExportedValueDao.class, Collections.emptyList());
    return _typeConvertersMap;
  }

  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  public List<Migration> getAutoMigrations(
      @NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecsMap) {
    // No auto-migrations are declared. With the empty spec set above, Room has nothing to migrate
    // automatically.
    return Arrays.asList();
  }

  @Override
  public ExportedValueDao configurationDao() {
    // Double-checked locking. The unlocked read serves the cached DAO, and the second check under
    // the lock stops two threads from each creating one.
    if (_configurationDao != null) {
      return _configurationDao;
    } else {
      synchronized(this) {
        if(_configurationDao == null) {
          _configurationDao = new ExportedValueDaoImpl(this);
        }
        return _configurationDao;
      }
    }
  }
}
