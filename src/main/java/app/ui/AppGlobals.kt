package app.ui

import accounts.AccountManager2
import accounts.AccountStore
import android.content.Context
import app.core.Scheduler
import app.language.TextFormatter
import app.logging.LogForwarder
import com.ibnux.banten.R
import app.settings2.AppSettings

object AppGlobals {
    lateinit var appContext: Context
    lateinit var logger: Scheduler
    lateinit var config: AppSettings
    lateinit var diagnostics: Diagnostics
    lateinit var uiManager: UiManager
    lateinit var permissions: PermissionHelper
    lateinit var eventBus: TextFormatter
    lateinit var displayNames: DisplayNames
    var session: AccountStore? = null

    // Discards all entries until a real sink is installed.
    var logSink: Logger = object : Logger {
        override val level: Int
            get() = 0
        override fun setLevel(level: Int) {
        }
        override fun error(entry: String, throwable: Throwable?) {
        }

        override fun warn(entry: String) {
        }

        override fun info(entry: String) {
        }

        override fun debug(entry: String) {
        }

        override fun clear() {
        }

        override fun getEntriesSince(since: Long): LogSnapshot {
            return LogSnapshot(0L, emptyArray())
        }
    }
        set(value) {
            // Setting a sink also repoints LogForwarder: forwarded info entries go to the new
            // sink's warn, errors to its error. The initial discard sink never runs this setter,
            // so nothing is forwarded until a sink is assigned.
            field = value
            LogForwarder.instance.sinkInfo = { entry ->
                value.warn(entry)
            }
            LogForwarder.instance.sinkError = { entry, throwable ->
                value.error(entry, throwable)
            }
        }
    /**
     * Uses the current account's server config, else the default from customizations when there is
     * no session or no current account. customizations must be set first, or the lateinit read
     * throws.
     */
    val activeConfig: AccountSettings get() = session?.currentAccount?.serverConfig ?: customizations.getDefaultConfig()
    lateinit var customizations: Customizations
    val appName: String get() = appContext.resources.getString(R.string.app_name)
    lateinit var accountManager: AccountManager2
}
