package com.seldezo.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Handler
import android.os.Looper
import app.addon.AddOnManager
import app.core.Scheduler
import app.core2.AppState
import app.core2.AppStorage
import app.core2.ErrorReporter
import app.core2.TimerManager
import events.Event
import app.ui.AppGlobals
import app.ui.PermissionChecker
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The app's base Application. onCreate loads the native library, fills AppGlobals and AppState,
 * creates the language manager and the add-on registry and starts the plug-ins. It also runs
 * tasks on the main thread (Scheduler) and keeps the list of app event listeners.
 */
abstract class SeldezoBaseApplication : InjectedApplication(), Scheduler, ItemListener, StateCallbacks {

    private val listeners = CopyOnWriteArrayList<EventListener>()

    /**
     * Time of the last user interaction, from SystemClock.elapsedRealtime.
     */
    var lastInteractionTime = 0L
        private set

    override fun onCreate() {
        instance = this
        // Aes and Rsa call their natives in static initialisers, so the library loads first.
        System.loadLibrary("seldezo")
        super.onCreate()
        AppGlobals.appContext = this
        AppGlobals.permissions = PermissionChecker()
        AppGlobals.diagnostics = ErrorReporter()
        AppState.setUiRunner(this)
        AppState.setPowerManagerFactory { TimerManager.getInstance() }
        AppState.setPersistentStorageFactory { AppStorage.getInstance() }
        val languageManager = LocaleManager(null)
        AppState.setLanguageManager(languageManager)
        // Lists the packs in assets lng/ and loads the one that fits, on the timer thread.
        languageManager.clearCache()
        AppState.setAddOnRegistry(AddOnManager())
        onInitPlugins()
        onAppStart()
    }

    abstract fun onAppStart()

    protected abstract fun onInitPlugins()

    abstract fun getListenersInfoIntent(activity: Activity): Intent

    abstract fun getWelcomeIntent(activity: Activity): Intent?

    abstract fun onEventReceived(message: Event)

    override fun post(task: Runnable) {
        mainHandler.post(task)
    }

    override fun postDelayed(task: Runnable, delay: Long) {
        mainHandler.postDelayed(task, delay)
    }

    /**
     * A positive priority puts the task before the ones already waiting.
     */
    override fun postWithPriority(task: Runnable, priority: Int) {
        if (priority > 0) {
            mainHandler.postAtFrontOfQueue(task)
        } else {
            mainHandler.post(task)
        }
    }

    override fun onItemAdded(item: EventListener) {
        if (!listeners.contains(item)) {
            listeners.add(item)
        }
    }

    override fun onItemRemoved(item: EventListener) {
        listeners.remove(item)
    }

    override fun onUpdate() {
        lastInteractionTime = android.os.SystemClock.elapsedRealtime()
    }

    override fun onClear() {
        lastInteractionTime = android.os.SystemClock.elapsedRealtime()
    }

    companion object {
        private lateinit var instance: SeldezoBaseApplication

        @JvmStatic
        fun getInstance(): SeldezoBaseApplication = instance

        @JvmStatic
        val mainHandler: Handler by lazy { Handler(Looper.getMainLooper()) }

        @JvmStatic
        fun getHandler(application: SeldezoBaseApplication): Handler = mainHandler

        @JvmStatic
        fun addEventListener(listener: EventListener) {
            instance.onItemAdded(listener)
        }

        @JvmStatic
        fun removeEventListener(listener: EventListener?) {
            if (listener != null) {
                instance.onItemRemoved(listener)
            }
        }

        @JvmStatic
        fun isLandscape(): Boolean =
            instance.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE

        /**
         * Returns false when no activity handles the intent.
         */
        @JvmStatic
        fun tryStartActivity(context: Context, intent: Intent): Boolean {
            return try {
                if (context !is Activity) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                context.startActivity(intent)
                true
            } catch (e: Exception) {
                AppGlobals.logSink.warn("Failed to start activity for $intent: $e")
                false
            }
        }
    }
}
