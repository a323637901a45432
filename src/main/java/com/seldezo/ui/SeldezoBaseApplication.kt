package com.seldezo.ui

import app.core2.FeatureFlags
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.drawable.Drawable
import android.graphics.drawable.InsetDrawable
import android.net.ConnectivityManager
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.util.DisplayMetrics
import android.view.Surface
import android.view.WindowManager
import app.addon.AddOnManager
import app.core.Scheduler
import app.core2.AppState
import app.core2.AppStorage
import app.core2.ErrorReporter
import app.core2.NetworkState
import app.core2.ProviderFactory
import app.core2.TimerManager
import analytics.ContactEvent
import app.tracker.ActivityTracker
import app.account.AccountStoreImpl
import app.account.EmptyAccount
import app.account.StoreModule
import app.button.ButtonManager
import app.chat.AppServices
import app.chat.BleScanner
import app.chat.ConfigHolder
import app.chat.ButtonNavigator
import app.chat.ContactNameFormatter
import app.chat.ServerConfigProvider
import app.chat.SessionManager
import app.chat.SettingsStore
import app.settings2.ConfigAccess
import app.settings3.FontBoostPreference
import app.settings3.OrientationPreference
import app.settings3.ThemePreference
import app.language.LocaleListener
import events.Event
import app.contacts.model.Contact
import app.ui.AppGlobals
import app.ui.PermissionCallback
import app.ui.PermissionChecker
import app.ui.StatusObserver
import app.ui.UiManagerImpl
import androidx.core.content.ContextCompat
import app.news.NewsBotStarter
import app.notification.ChannelNotification
import com.ibnux.banten.R
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject
import scope.ApplicationScope

/**
 * The app's base Application. onCreate loads the native library, fills AppGlobals and AppState,
 * creates the language manager and the add-on registry and starts the plug-ins. It also runs
 * tasks on the main thread (Scheduler) and keeps the list of app event listeners.
 */
abstract class SeldezoBaseApplication : InjectedApplication(), Scheduler, ItemListener, StateCallbacks, LocaleListener,
    PermissionCallback, StatusObserver {

    private val listeners = CopyOnWriteArrayList<EventListener>()

    /**
     * Time of the last user interaction, from SystemClock.elapsedRealtime.
     */
    var lastInteractionTime = 0L
        private set

    /**
     * True once the client is ready; listeners were told through reload().
     */
    @Volatile
    var isAppInitialized = false
        private set

    /**
     * True once the language pack is loaded as well; listeners were told through showContent().
     */
    @Volatile
    private var localeLoaded = false

    val isFullyReady: Boolean
        get() = isAppInitialized && localeLoaded

    /**
     * The font boost setting's current value, in steps (0 until the config is set).
     */
    val fontBoost: Int
        get() = AppState.getConfig()?.intEntryAAlias()?.value ?: 0

    /**
     * When onCreate ran, from SystemClock.elapsedRealtime.
     */
    var startTime = 0L
        private set

    override fun onCreate() {
        instance = this
        ApplicationScope.restart()
        startTime = SystemClock.elapsedRealtime()
        // Aes and Rsa call their natives in static initialisers, so the library loads first.
        System.loadLibrary("seldezo")
        super.onCreate()
        AppGlobals.appContext = this
        // The default Firebase app (dynamic links), from the options in resources.
        com.google.firebase.FirebaseApp.initializeApp(this)
        // The app log is the one the object graph provides (ConfigModule's buffered log).
        AppGlobals.logSink = ProviderFactory.provide()
        AppGlobals.permissions = PermissionChecker()
        AppGlobals.diagnostics = ErrorReporter()
        AppGlobals.customizations = ServerConfigProvider()
        // Follows the screens and opens the ones that the app asks for.
        AppGlobals.uiManager = UiManagerImpl(this)
        // Names of the current account's contacts, as the screens and notifications show them.
        AppGlobals.displayNames = ContactNameFormatter({ AppState.getClient()?.currentUser ?: EmptyAccount }, { AppState.getLanguageManager() }, { AppState.getClient()?.photos })
        // The network snapshot is taken at start and again on every connectivity change.
        NetworkState.getInstance().update()
        @Suppress("DEPRECATION")
        registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) = NetworkState.getInstance().update()
        }, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
        AppState.setUiRunner(this)
        AppState.setPowerManagerFactory { TimerManager.getInstance() }
        AppState.setPersistentStorageFactory { AppStorage.getInstance() }
        val accounts = AccountStoreImpl()
        AppGlobals.session = accounts
        // The preferences of the account in use: gains, recent searches, notification state.
        AppState.setChannelInfo(StoreModule.provideStore().getAccountPreferences(accounts.getDefaultInstance()))
        // The screens report their lifecycle steps to it.
        AppState.setLazyTimers(ActivityTracker())
        // The contact selection that PTT keys, knobs and widgets move and read.
        AppState.setLazyContacts(ButtonNavigator())
        // The upsell tags of the account's channels (the news bot's request sends them).
        AppState.setLazyMessaging(app.channel.ContactNameIndex())
        val languageManager = LocaleManager(this)
        AppState.setLanguageManager(languageManager)
        AppState.setAddOnRegistry(AddOnManager())
        // The history retention job follows the client's sign-ins and account changes.
        onItemAdded(app.support.BackgroundTaskController)
        // The channels the app's own notifications post to (AppNotification, API 26 on): status
        // and, with sound, call_alert.
        if (android.os.Build.VERSION.SDK_INT >= 26) {
            ChannelNotification.createChannelGroup(this, "app", AppGlobals.appName)
            ChannelNotification.createChannel(this, "status", AppGlobals.appName, "app", android.app.NotificationManager.IMPORTANCE_LOW, null, false, 0, false)
            ChannelNotification.createChannel(this, "call_alert", AppGlobals.appName, "app", android.app.NotificationManager.IMPORTANCE_HIGH, null, true, 0, true)
        }
        // The values the app exports to other apps (the external config provider, created before
        // onCreate) are published through this bridge from here on: the flags below, the log's.
        app.zentevan.ZentevanHolder.initialize()
        // The remote feature flags are fetched at each start; the result goes to configFlag.
        FeatureFlags.getInstance().configure(SettingsChangeListener(this))
        onInitPlugins()
        onAppStart()
        // The client is built off the main thread; ApplicationReadyCallback gets it on the main
        // thread once its first account is set.
        @Suppress("UNCHECKED_CAST")
        val helper = SeldezoClientHelper(ActionInvoker(this, 1) as () -> ConfigAccess, ApplicationReadyCallback(this) as (SessionManager) -> Unit)
        CoroutineScope(Dispatchers.IO).launch { with(helper) { create() } }
    }

    abstract fun onAppStart()

    protected abstract fun onInitPlugins()

    abstract fun getListenersInfoIntent(activity: Activity): Intent

    abstract fun getWelcomeIntent(activity: Activity): Intent?

    abstract override fun onEventReceived(event: Event)

    /**
     * The app follows the client through its events; a change of the selected contact needs
     * nothing here.
     */
    override fun onStatusChanged(oldContact: Contact?, newContact: Contact?) {
    }

    /**
     * Hands a client event to every registered listener and to the app-wide event stream, then to
     * onEventReceived.
     */
    fun dispatchEvent(event: Event) {
        for (listener in listeners) {
            listener.showItem(event)
        }
        ApplicationScope.submit(event)
        onEventReceived(event)
    }

    fun getDisplayMetrics(): DisplayMetrics = resources.displayMetrics

    fun getUiThreadId(): Long = Looper.getMainLooper().thread.id

    /**
     * The divider between list rows: the light or the dark one, inset from the start edge when
     * the rows leave room there.
     */
    fun getListDivider(light: Boolean, inset: Boolean): Drawable {
        val divider = ContextCompat.getDrawable(this, if (light) R.drawable.list_divider_light else R.drawable.list_divider_dark)!!
        if (!inset) {
            return divider
        }
        return InsetDrawable(divider, resources.getDimensionPixelSize(R.dimen.list_divider_inset), 0, 0, 0)
    }

    fun getDividerDrawable(light: Boolean, inset: Boolean): Drawable = getListDivider(light, inset)

    private val recentsTimer = RecentsUpdateTimer()

    /**
     * One recents timer for the whole app; the home page showing the recents is its callback.
     */
    fun getRecentsTimer(): RecentsUpdateTimer = recentsTimer

    /**
     * How many of the app's screens are open, counted on the main thread as they are created and
     * destroyed.
     */
    var uiCount = 0
        private set

    fun onUiCreated() {
        uiCount++
    }

    /**
     * The app came to the foreground (refresh) or went to the background (refreshState): the
     * activity tracker works out the state again and tells its listeners.
     */
    fun refresh() = app.core2.AppState.getLazyTimers().updateState()

    fun refreshState() = refresh()

    fun onUiDestroyed() {
        if (uiCount > 0) {
            uiCount--
        }
    }

    /**
     * Open car-mode screens and shown dialogs, counted like the screens.
     */
    var carModeCount = 0
        private set

    var dialogCount = 0
        private set

    fun onCarModeCreated() {
        carModeCount++
    }

    fun onCarModeDestroyed() {
        if (carModeCount > 0) {
            carModeCount--
        }
    }

    fun onDialogShown() {
        dialogCount++
    }

    fun onDialogDismissed() {
        if (dialogCount > 0) {
            dialogCount--
        }
    }

    /**
     * Set by the main service's wake broadcast: true when it came within five seconds of the
     * service start.
     */
    var wakeState = false

    var syncGeneration = 0L
        private set

    var configFlag = false
        private set

    /**
     * The contact was talked to or opened: its entry becomes recent (last activity now).
     */
    fun addRecent(name: String?, channel: Boolean) {
        val contacts = AppState.getClient()?.getContactList() ?: return
        val entry = if (channel) contacts.findChannel(name) else contacts.findUser(name)
        entry?.setLastSeen(System.currentTimeMillis())
    }

    fun trackContactView(name: String?, channel: Boolean) = addRecent(name, channel)

    /**
     * The audio route changed: listeners get event 109 (argument 0, no forced device reread) on
     * the main thread.
     */
    fun refreshAudio() {
        post { dispatchEvent(Event(109, 0)) }
    }

    fun onActivityCreated() = onUiCreated()

    fun onActivityDestroyed() = onUiDestroyed()

    fun activityCreated() = onUiCreated()

    fun activityDestroyed() = onUiDestroyed()

    fun retainUi() = onUiCreated()
    fun acquireUi() = onUiCreated()

    fun releaseUi() = onUiDestroyed()

    /**
     * Starts the main service unless it already runs.
     */
    fun ensureStarted() {
        if (!Svc.isCreated()) {
            ContextCompat.startForegroundService(this, Intent(this, Svc::class.java))
        }
    }

    private val wakeLock: PowerManager.WakeLock by lazy {
        (getSystemService(POWER_SERVICE) as PowerManager)
            .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "seldezo:app")
            .apply { setReferenceCounted(true) }
    }

    /**
     * Keeps the CPU running until the matching releaseLock; calls nest.
     */
    fun acquireLock() {
        wakeLock.acquire()
    }

    fun releaseLock() {
        if (wakeLock.isHeld) {
            wakeLock.release()
        }
    }

    /**
     * The screen's current orientation as an ActivityInfo.SCREEN_ORIENTATION_* value, from the
     * display rotation and whether the device is naturally portrait.
     */
    fun getScreenOrientation(): Int {
        val rotation = (getSystemService(WINDOW_SERVICE) as WindowManager).defaultDisplay.rotation
        val dm = resources.displayMetrics
        val upright = rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180
        val naturalPortrait = if (upright) dm.heightPixels > dm.widthPixels else dm.widthPixels > dm.heightPixels
        return if (naturalPortrait) {
            when (rotation) {
                Surface.ROTATION_90 -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                Surface.ROTATION_180 -> ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
                Surface.ROTATION_270 -> ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
                else -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            }
        } else {
            when (rotation) {
                Surface.ROTATION_90 -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                Surface.ROTATION_180 -> ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
                Surface.ROTATION_270 -> ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
                else -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            }
        }
    }

    override fun post(task: Runnable) {
        mainHandler.post(task)
    }

    fun post(task: Runnable, priority: Int) {
        postWithPriority(task, priority)
    }

    fun runOnUi(task: Runnable, priority: Int) {
        postWithPriority(task, priority)
    }

    fun runOnUiThread(task: Runnable, priority: Int) {
        postWithPriority(task, priority)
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

    override fun onLocalesLoaded() {
    }

    /**
     * The current pack is loaded: the app's text is available.
     */
    override fun onLocaleChanged() {
        localeLoaded = true
        post {
            for (listener in listeners) {
                listener.showContent()
            }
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
        lastInteractionTime = SystemClock.elapsedRealtime()
    }

    override fun onClear() {
        lastInteractionTime = SystemClock.elapsedRealtime()
    }

    /**
     * An alert sound's start and end (AlertSoundPlayer) count as interaction, like onUpdate and
     * onClear.
     */
    override fun onSuccess() = onUpdate()

    override fun onFailure() = onClear()

    companion object {
        private lateinit var instance: SeldezoBaseApplication

        @JvmStatic
        fun getInstance(): SeldezoBaseApplication = instance

        /**
         * Message 15 (ApplicationEventListener2, a config change) saves the config.
         */
        @JvmStatic
        val mainHandler: Handler by lazy {
            Handler(Looper.getMainLooper()) { msg ->
                if (msg.what == 15) {
                    TimerManager.getInstance().runOperation(ConfigSaver.instance, "config")
                    true
                } else {
                    false
                }
            }
        }

        /**
         * The client's config: the app.chat store over the config saved under "config", with the
         * theme, font boost and orientation preferences kept in local storage.
         */
        @JvmStatic
        fun createSessionManager(app: SeldezoBaseApplication): ConfigAccess {
            val storage = AppStorage.getInstance()
            val theme = ThemePreference()
            val fontBoost = FontBoostPreference()
            val orientation = OrientationPreference()
            theme.attachPreferences(storage)
            fontBoost.attachPreferences(storage)
            orientation.attachPreferences(storage)
            val config = SettingsStore(theme, fontBoost, orientation)
            val saved = storage.getSecret("config")
            val json = try {
                JSONObject(if (saved.isNullOrEmpty()) "{}" else saved)
            } catch (e: JSONException) {
                AppGlobals.logSink.error("Saved config unreadable, starting from defaults", e)
                JSONObject()
            }
            config.init(json, ApplicationEventListener2(app))
            AppState.setConfig(config)
            AppGlobals.config = config
            // The object graph's config (ConfigHolder provides it to the fragments and requests).
            ConfigHolder.config = config
            return config
        }

        @JvmStatic
        fun getHandler(application: SeldezoBaseApplication): Handler = mainHandler

        /**
         * The client is set up (AppState holds it): waiting listeners are told on the main thread.
         */
        @JvmStatic
        fun onSessionReady(app: SeldezoBaseApplication, client: SessionManager) {
            AppGlobals.logSink.info("Client ready (account ${client.getAccountId()})")
            app.isAppInitialized = true
            // Analytics reporting starts with the client: the Firebase sink sends what it buffered
            // until now (its first flush), then each event as it comes.
            AppServices.getLogger().flush()
            // Hardware, headset and broadcast PTT presses reach the button manager, which reads
            // the client when first built.
            AppServices.getSessionStore()?.addListener(ButtonManager.instance.value)
            Svc.syncButtons()
            // The dispatch environment follows the client from here on (the dispatch channels at
            // each sign-in, their calls); its plug-in joins the app's plug-ins.
            val dispatch = platform.Services.startDispatch(client).dispatcher
            val plugIns = com.seldezo.platform.plugins.PlugInServices.getServices()
            plugIns.addPlugin(dispatch)
            dispatch.initialize(plugIns.environment) {}
            // So does the shared-device shifts' plug-in: its shift repository runs on the client's
            // messaging context (AppState's contacts store).
            val shifts = com.seldezo.ui.shareddevicesplugin.SharedDevicesPlugIn()
            plugIns.addPlugin(shifts)
            shifts.initialize(plugIns.environment) {}
            // A sign-in a plug-in queued before the client was ready (the identity app's account).
            plugIns.environment.autoSignIn.run()
            // The news bot follows the client's events; it runs under its remote flag.
            app.onItemAdded(NewsBotStarter(client))
            // The content server's list of BLE PTT buttons joins the ones the app ships (assets ble/).
            val buttons = AppState.getConnection()
            AppGlobals.activeConfig.getUserName()?.let { url ->
                BleScanner(AppGlobals.logSink).startBleScan(url, ArrayCallbackForwarder(buttons))
            }
            for (listener in app.listeners) {
                listener.reload()
            }
        }

        /**
         * Connects the named channel (a channel link) through the client; nothing before it is set up.
         */
        @JvmStatic
        fun connectChannel(name: String?) {
            if (name != null) {
                AppState.getClient()?.connectChannel(name, false)
            }
        }

        /**
         * An invitation link: the inviting user is added as a contact and each listed channel is
         * subscribed to; nothing before the client is set up.
         */
        @JvmStatic
        fun handleInvitation(contact: String?, channels: Array<String>?) {
            val client = AppState.getClient() ?: return
            if (!contact.isNullOrEmpty()) {
                client.addContact(contact, false, ContactEvent.Source.INVITATION)
            }
            channels?.filter { it.isNotEmpty() }?.forEach {
                client.addChannel(it, null, false, ContactEvent.Source.INVITATION)
            }
        }

        /**
         * Class-init markers read by the app's tasks; they carry no value.
         */
        const val LAUNCH_MODE = 0
        const val initMarker = 0

        /**
         * The application kinds of the posted-task dispatchers: nothing in the app queues deferred
         * work on the application, so they have nothing to run.
         */
        @JvmStatic
        fun runDeferred(app: SeldezoBaseApplication) {
        }

        @JvmStatic
        fun runDeferredTask(app: SeldezoBaseApplication) {
        }

        /**
         * The last sync generation reported to the application, and the last config callback result.
         */
        @JvmStatic
        fun onSyncProgress(app: SeldezoBaseApplication, generation: Long) {
            app.syncGeneration = generation
        }

        @JvmStatic
        fun setFlag(app: SeldezoBaseApplication, value: Boolean) {
            app.configFlag = value
        }

        /**
         * User lists show no device details.
         */
        @JvmStatic
        fun shouldShowDevice(): Boolean = false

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

        /**
         * Height of the divider between list rows, in pixels.
         */
        /**
         * True while an accessibility service such as a screen reader is on.
         */
        @JvmStatic
        fun isAccessibilityEnabled(): Boolean =
            (instance.getSystemService(ACCESSIBILITY_SERVICE) as android.view.accessibility.AccessibilityManager).isEnabled

        @JvmStatic
        fun getListDividerHeight(): Int = instance.resources.getDimensionPixelSize(R.dimen.list_divider_height)

        /**
         * Space a list can scroll past its first row, in pixels; none in landscape, where height
         * is short.
         */
        @JvmStatic
        fun getTopOverscroll(landscape: Boolean): Int =
            if (landscape) 0 else instance.resources.getDimensionPixelSize(R.dimen.list_overscroll_top)

        @JvmStatic
        fun getBottomOverscroll(landscape: Boolean): Int =
            if (landscape) 0 else instance.resources.getDimensionPixelSize(R.dimen.list_overscroll_bottom)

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
