/*
 * Binds FallbackValue objects to rows of the exported configuration database. register records
 * each key once, then a background sync reads or creates the row and applies its stored value. A
 * forever LiveData observer then applies later changes and fills the cache that register reads.
 * close shuts the database and forgets registrations asynchronously.
 */
package app.exported

import android.database.sqlite.SQLiteException
import androidx.annotation.AnyThread
import app.zentevan.FallbackValue
import app.zentevan.Logger
import app.zentevan.ValueRegistry
import com.seldezo.externalconfig.storage.ExportedConfigurationDb
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class ExportedValueRegistry(private val database: ExportedConfigurationDb) : ValueRegistry {

    private val scope: CoroutineScope = GlobalScope
    /**
     * Holds the last external string applied for each key. ExportedValueObserver writes it on the
     * main thread and register reads it on any thread, so the overridden accessors lock the map.
     */
    internal val cache: HashMap<String, String?> = object : HashMap<String, String?>() {
        @Synchronized override fun get(key: String): String? = super.get(key)
        @Synchronized override fun containsKey(key: String): Boolean = super.containsKey(key)
        @Synchronized override fun put(key: String, value: String?): String? = super.put(key, value)
        @Synchronized override fun remove(key: String): String? = super.remove(key)
        @Synchronized override fun clear() = super.clear()
    }
    /**
     * Guarded by its own monitor; holds the first FallbackValue registered for each key.
     */
    private val registered: HashMap<String, FallbackValue<*>> = HashMap()

    override val values: Iterable<FallbackValue<*>> @AnyThread get() = synchronized(registered) { registered.values.toList() }

    @AnyThread
    override fun <T> register(value: FallbackValue<T>) {
        synchronized(registered) {
            // A repeat key copies the first instance's rawValue and signals ready, with no
            // database work and no new observer.
            if (registered.containsKey(value.key)) {
                value.setValue(registered[value.key]?.rawValue as T)
                value.subject.onNext(true)
                return
            }
            registered[value.key] = value
        }

        val liveData = database.configurationDao().observeByKey(value.key)
        // Anything not a String, Int, Long, Boolean or Double becomes FILE, which ValueTypeParser
        // always turns into null.
        val type = when (value.fallback()) {
            is String -> ExportedValueType.STRING
            is Int -> ExportedValueType.INT
            is Long -> ExportedValueType.LONG
            is Boolean -> ExportedValueType.BOOL
            is Double -> ExportedValueType.DOUBLE
            else -> ExportedValueType.FILE
        }

        // Runs alongside the rest of register, so this sync and the cache read below may set the
        // value in either order.
        scope.launch(Dispatchers.Default) { syncWithDatabase(value, type) }

        val externalValue = if (cache.containsKey(value.key)) cache[value.key] else null
        if (externalValue != null) {
            Logger.instance.info("(ZENTEVAN) Value in cache was $externalValue, setting external value for field to $externalValue")
            value.setValue(ValueTypeParser.parse(type, externalValue) as T)
        }

        // observeForever needs the main thread; this class never removes the observer.
        scope.launch(Dispatchers.Main) { liveData.observeForever(ExportedValueObserver(this@ExportedValueRegistry, value as FallbackValue<Any?>)) }
    }

    @AnyThread
    override fun close() {
        // Returns before the database is closed or registrations are cleared; the cache is left as
        // it is.
        scope.launch(Dispatchers.Default) {
            database.close()
            synchronized(registered) { registered.clear() }
        }
    }

    private fun <T> syncWithDatabase(value: FallbackValue<T>, type: ExportedValueType) {
        var entity: StoredExportedValue? = null
        try {
            entity = database.configurationDao().findByKey(value.key)
        } catch (e: SQLiteException) {
            Logger.instance.error("(ZENTEVAN) Failed to check existence of the ${value.key} key", e)
        }
        // Also reached when the lookup threw. insert ignores conflicts, so a row that does exist
        // is kept.
        if (entity == null) {
            value.subject.onNext(true)
            try {
                database.configurationDao().insert(StoredExportedValue.FACTORY.fromRegistration(value))
            } catch (e: SQLiteException) {
                Logger.instance.error("(ZENTEVAN) Failed to create ${value.key} key", e)
            }
            return
        }

        val externalValue = ValueTypeParser.parse(type, entity.externalValueAsString)
        // Example: an Int fallback 5 against a stored default "5" compares equal, so only a change
        // of enabled against trigger_restart forces the update.
        val defaultValue = ValueTypeParser.parse(type, entity.defaultValue)
        // The stored row is rewritten when the app's default or restart flag no longer matches it.
        val valueWasSet = value.fallback() != defaultValue || value.enabled != entity.shouldRestartAppOnChange

        // An empty or unparseable external string sets null.
        value.setValue(externalValue as T)
        value.subject.onNext(true)

        if (valueWasSet) {
            Logger.instance.info("(ZENTEVAN) App update required external value ${value.key} to be updated in DB")
            try {
                database.configurationDao().update(StoredExportedValue.FACTORY.fromRegistration(value))
            } catch (e: SQLiteException) {
                Logger.instance.error("(ZENTEVAN) Failed to update ${value.key} key", e)
            }
        }
    }
}
