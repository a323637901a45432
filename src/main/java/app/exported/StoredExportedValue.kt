/*
 * Room entity for one exported value row, plus a factory that builds rows either from
 * ContentValues keyed by the column names or from a registered FallbackValue. Registration rows
 * take their primary key from the key string's hashCode, so the same key always maps to the same
 * _id. They store the fallback and current raw value as strings, along with the type's ordinal.
 */
package app.exported

import android.content.ContentValues
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import app.zentevan.FallbackValue

@Entity(tableName = "exported_values")
data class StoredExportedValue(
    @ColumnInfo(name = "configurable_value_key") val key: String,
    @ColumnInfo(name = "pretty_name") val prettyName: String?,
    @ColumnInfo(name = "value_category") val category: Int?,
    @ColumnInfo(name = "value_type") val valueType: Int,
    @ColumnInfo(name = "default") var defaultValue: String,
    @ColumnInfo(name = "external") val externalValueAsString: String?,
    @ColumnInfo(name = "trigger_restart") val shouldRestartAppOnChange: Boolean,
    @PrimaryKey(autoGenerate = false) @ColumnInfo(name = "_id") val id: Int
) {

    class Factory {

        /**
         * Expects every column named below; value_type, default, trigger_restart and _id must be
         * present and non-null for construction to succeed.
         */
        fun fromContentValues(value: ContentValues): StoredExportedValue {
            return StoredExportedValue(
                value.getAsString("configurable_value_key"),
                value.getAsString("pretty_name"),
                value.getAsInteger("value_category"),
                value.getAsInteger("value_type"),
                value.getAsString("default"),
                value.getAsString("external"),
                value.getAsBoolean("trigger_restart"),
                value.getAsInteger("_id"),
            )
        }

        fun fromRegistration(value: FallbackValue<*>): StoredExportedValue {
            val fallbackValue = value.fallback()
            val type = when (fallbackValue) {
                is String -> ExportedValueType.STRING
                is Int -> ExportedValueType.INT
                is Long -> ExportedValueType.LONG
                is Boolean -> ExportedValueType.BOOL
                is Double -> ExportedValueType.DOUBLE
                else -> ExportedValueType.FILE
            }

            // The category is the value's level; the type is persisted by its ordinal.
            return StoredExportedValue(
                value.key,
                value.tag,
                value.level,
                type.ordinal,
                fallbackValue.toString(),
                value.rawValue?.toString(),
                value.enabled,
                value.key.hashCode()
            )
        }
    }

    companion object {
        /**
         * Shared stateless instance that the registry uses for inserts and updates.
         */
        val FACTORY = Factory()
    }
}
