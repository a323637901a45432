/*
 * Room data-access interface for the exported_values table. Rows are written as whole entities,
 * looked up by their key column once or observed as LiveData, and read in bulk as a raw Cursor.
 */
package app.exported

import android.database.Cursor
import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

@Dao
interface ExportedValueDao {

    @Update
    fun update(value: StoredExportedValue)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(value: List<StoredExportedValue>)

    /**
     * Keeps any existing row with the same _id untouched.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    fun insert(value: StoredExportedValue)

    @Query("SELECT * FROM exported_values WHERE configurable_value_key=:key")
    fun findByKey(key: String): StoredExportedValue?

    @Query("SELECT * FROM exported_values WHERE configurable_value_key=:key LIMIT 1")
    fun observeByKey(key: String): LiveData<StoredExportedValue>

    @Query("SELECT * FROM exported_values")
    fun queryAll(): Cursor
}
