package app.exported;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.List;
import java.util.concurrent.Callable;

/**
 * ExportedValueDao over the exported_values table, in the form Room's processor gives a DAO
 * (no processor runs in this build).
 */
public final class ExportedValueDaoImpl implements ExportedValueDao {
    private final RoomDatabase __db;
    private final EntityInsertionAdapter<StoredExportedValue> __replaceAdapter;
    private final EntityInsertionAdapter<StoredExportedValue> __ignoreAdapter;
    private final EntityDeletionOrUpdateAdapter<StoredExportedValue> __updateAdapter;

    public ExportedValueDaoImpl(RoomDatabase db) {
        this.__db = db;
        this.__replaceAdapter = new EntityInsertionAdapter<StoredExportedValue>(db) {
            @Override
            protected String createQuery() {
                return "INSERT OR REPLACE INTO `exported_values` (`configurable_value_key`,`pretty_name`,`value_category`,`value_type`,`default`,`external`,`trigger_restart`,`_id`) VALUES (?,?,?,?,?,?,?,?)";
            }

            @Override
            protected void bind(SupportSQLiteStatement stmt, StoredExportedValue value) {
                bindAll(stmt, value);
            }
        };
        this.__ignoreAdapter = new EntityInsertionAdapter<StoredExportedValue>(db) {
            @Override
            protected String createQuery() {
                return "INSERT OR IGNORE INTO `exported_values` (`configurable_value_key`,`pretty_name`,`value_category`,`value_type`,`default`,`external`,`trigger_restart`,`_id`) VALUES (?,?,?,?,?,?,?,?)";
            }

            @Override
            protected void bind(SupportSQLiteStatement stmt, StoredExportedValue value) {
                bindAll(stmt, value);
            }
        };
        this.__updateAdapter = new EntityDeletionOrUpdateAdapter<StoredExportedValue>(db) {
            @Override
            protected String createQuery() {
                return "UPDATE OR ABORT `exported_values` SET `configurable_value_key` = ?,`pretty_name` = ?,`value_category` = ?,`value_type` = ?,`default` = ?,`external` = ?,`trigger_restart` = ?,`_id` = ? WHERE `_id` = ?";
            }

            @Override
            protected void bind(SupportSQLiteStatement stmt, StoredExportedValue value) {
                bindAll(stmt, value);
                stmt.bindLong(9, value.getId());
            }
        };
    }

    private static void bindAll(SupportSQLiteStatement stmt, StoredExportedValue value) {
        stmt.bindString(1, value.getKey());
        if (value.getPrettyName() == null) {
            stmt.bindNull(2);
        } else {
            stmt.bindString(2, value.getPrettyName());
        }
        if (value.getCategory() == null) {
            stmt.bindNull(3);
        } else {
            stmt.bindLong(3, value.getCategory());
        }
        stmt.bindLong(4, value.getValueType());
        stmt.bindString(5, value.getDefaultValue());
        if (value.getExternalValueAsString() == null) {
            stmt.bindNull(6);
        } else {
            stmt.bindString(6, value.getExternalValueAsString());
        }
        stmt.bindLong(7, value.getShouldRestartAppOnChange() ? 1 : 0);
        stmt.bindLong(8, value.getId());
    }

    @Override
    public void update(StoredExportedValue value) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            __updateAdapter.handle(value);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void insertAll(List<StoredExportedValue> value) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            __replaceAdapter.insert(value);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void insert(StoredExportedValue value) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            __ignoreAdapter.insert(value);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public StoredExportedValue findByKey(String key) {
        RoomSQLiteQuery statement = RoomSQLiteQuery.acquire("SELECT * FROM exported_values WHERE configurable_value_key=?", 1);
        statement.bindString(1, key);
        __db.assertNotSuspendingTransaction();
        Cursor cursor = DBUtil.query(__db, statement, false, null);
        try {
            return cursor.moveToFirst() ? read(cursor) : null;
        } finally {
            cursor.close();
            statement.release();
        }
    }

    @Override
    public LiveData<StoredExportedValue> observeByKey(String key) {
        RoomSQLiteQuery statement = RoomSQLiteQuery.acquire("SELECT * FROM exported_values WHERE configurable_value_key=? LIMIT 1", 1);
        statement.bindString(1, key);
        return __db.getInvalidationTracker().createLiveData(new String[] {"exported_values"}, false, new Callable<StoredExportedValue>() {
            @Override
            public StoredExportedValue call() {
                Cursor cursor = DBUtil.query(__db, statement, false, null);
                try {
                    return cursor.moveToFirst() ? read(cursor) : null;
                } finally {
                    cursor.close();
                }
            }

            @Override
            protected void finalize() {
                statement.release();
            }
        });
    }

    @Override
    public Cursor queryAll() {
        RoomSQLiteQuery statement = RoomSQLiteQuery.acquire("SELECT * FROM exported_values", 0);
        return __db.query(statement);
    }

    private static StoredExportedValue read(Cursor c) {
        int category = CursorUtil.getColumnIndexOrThrow(c, "value_category");
        return new StoredExportedValue(
            c.getString(CursorUtil.getColumnIndexOrThrow(c, "configurable_value_key")),
            c.isNull(CursorUtil.getColumnIndexOrThrow(c, "pretty_name")) ? null : c.getString(CursorUtil.getColumnIndexOrThrow(c, "pretty_name")),
            c.isNull(category) ? null : c.getInt(category),
            c.getInt(CursorUtil.getColumnIndexOrThrow(c, "value_type")),
            c.getString(CursorUtil.getColumnIndexOrThrow(c, "default")),
            c.isNull(CursorUtil.getColumnIndexOrThrow(c, "external")) ? null : c.getString(CursorUtil.getColumnIndexOrThrow(c, "external")),
            c.getInt(CursorUtil.getColumnIndexOrThrow(c, "trigger_restart")) != 0,
            c.getInt(CursorUtil.getColumnIndexOrThrow(c, "_id"))
        );
    }
}
