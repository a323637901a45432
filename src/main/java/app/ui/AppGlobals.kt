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
    @JvmStatic lateinit var appContext: Context
    /** False until the application has set appContext. */
    @JvmStatic val hasAppContext: Boolean get() = ::appContext.isInitialized
    @JvmStatic lateinit var logger: Scheduler
    @JvmStatic lateinit var config: AppSettings
    @JvmStatic lateinit var diagnostics: Diagnostics
    @JvmStatic lateinit var uiManager: UiManager
    @JvmStatic lateinit var permissions: PermissionHelper
    @JvmStatic lateinit var eventBus: TextFormatter
    @JvmStatic lateinit var displayNames: DisplayNames
    @JvmStatic var session: AccountStore? = null

    // Discards all entries until a real sink is installed.
    @JvmStatic var logSink: Logger = object : Logger {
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
    /** The log that the session state hands its users as settings: the app's log sink. */
    @JvmStatic val settingsLogger: Logger get() = logSink

    /**
     * Uses the current account's server config, else the default from customizations when there is
     * no session or no current account. customizations must be set first, or the lateinit read
     * throws.
     */
    @JvmStatic val activeConfig: AccountSettings get() = session?.getActiveAccount()?.takeIf { it.isLoggedIn() }?.getSession() ?: customizations.getDefaultConfig()
    @JvmStatic val accountSettings: AccountSettings get() = activeConfig
    /** The settings in use, as the about menu reads them. */
    @JvmStatic val environment: AccountSettings get() = activeConfig
    @JvmStatic lateinit var customizations: Customizations
    /** The object itself, as the camera preview reads its tint through it. */
    @JvmStatic fun getInstance(): AppGlobals = this
    /** The colour taken profile pictures are tinted with: no customization sets one, so 0 (none). */
    val tintColor: Int get() = 0
    @JvmStatic val appName: String get() = appContext.resources.getString(R.string.app_name)
    @JvmStatic lateinit var accountManager: AccountManager2
}
