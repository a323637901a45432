/*
 * Room database at schema version 1, with no exported schema, storing StoredExportedValue rows
 * reached through its single configurationDao.
 */
package com.seldezo.externalconfig.storage

import androidx.room.Database
import androidx.room.RoomDatabase
import app.exported.ExportedValueDao
import app.exported.StoredExportedValue

@Database(entities = [StoredExportedValue::class], version = 1, exportSchema = false)
abstract class ExportedConfigurationDb : RoomDatabase() {
    abstract fun configurationDao(): ExportedValueDao
}
