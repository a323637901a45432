/*
 * Builds the session client and everything around it in one pass, registering each collaborator in
 * AppState, AppServices and related registries. The order matters: the button, audio, codec, push
 * and key objects exist before the SessionManager, and the client goes into AppState before the
 * initial account is set. Then the default contact and location services start. onReady runs on
 * the main thread while creation waits, and only after that is the client published through
 * ClientHolder.
 */
package com.seldezo.ui

import android.content.Context
import android.content.IntentFilter
import android.os.Build
import android.os.SystemClock
import analytics.PushPermissionProperties
import app.analytics2.AnalyticsRouter
import app.bluetooth.ScanCallback
import app.button.KeyDispatcher
import app.button.PressHistory
import app.button.PressInfo
import app.buttons.ButtonKind
import app.buttons.ButtonState
import app.buttons.ButtonBinding
import app.buttons.TalkMode
import app.buttons2.BluetoothButton
import app.buttons2.ButtonManager
import contacts.ContactList
import app.channel.DefaultContactUpdater
import app.chat.AppServices
import app.chat.NetworkConfig
import app.connection.RelayServer
import app.chat.SessionManager
import app.chat.SwitchTask
import app.core.DeviceInfo
import app.core2.AppFileStorage
import app.core2.AppState
import app.core2.AudioRouteController
import com.seldezo.pttbuttons.HeadsetConnectionMonitor
import app.core2.BleButtonManager
import app.core2.BluetoothScoOutput
import app.core2.DefaultContactSelection
import app.core2.NoOpPushTokenManager
import app.core2.PushTokenManager
import app.core2.SppButtonManager
import app.core2.TimerManager
import app.core.StringUtils
import app.core2.ImageUtils
import app.counter.CounterRegistry
import app.events.ButtonEvent
import app.interactions.InteractionListenerAdapter
import app.location.LocationHub
import app.location.TrackerFactoryImpl
import app.mdm.MdmInteractionController
import app.mdm.UserInteractionHandler
import app.messaging.BackgroundEnvironment
import app.messaging.ChatDelegate
import app.messaging.ImageSender
import app.notification.NotificationCenter
import app.rennotia.RennoTiaController
import app.session.ClientSessionState
import app.settings2.ConfigAccess
import app.ui.AppGlobals
import com.seldezo.platform.MdmConfigManager
import com.seldezo.platform.audio.CodecFactory
import com.seldezo.ui.messages.MessageRestrictionReceiver
import java.util.concurrent.ExecutionException
import java.util.concurrent.FutureTask
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import net.tls.TlsProviderUpdater

class SeldezoClientHelper(
    private val clientFactory: () -> ConfigAccess,
    private val onReady: (SessionManager) -> Unit,
) {
    /**
     * A suspending extension on CoroutineScope, so it can launch onReady on the main dispatcher
     * and join it; the account switch below still blocks the calling thread while it waits.
     */
    suspend fun CoroutineScope.create() {
        // elapsedRealtime is monotonic, so the creation time logged at the end is not skewed by
        // wall-clock changes.
        val ct = SystemClock.elapsedRealtime()
        AppGlobals.logSink.info("Creating client instance (thread " + Thread.currentThread().id + ")")
        val config: ConfigAccess = clientFactory()
        AppState.setSppClient(SppButtonManager())
        // The same forwarder is the PTT button store, the BLE manager's listener and the key
        // dispatcher's source. Its presses go to AppState.getClient(), which stays null until the
        // client is set further down, so presses before then are dropped.
        val eventForwarder: ClientEventForwarder = ClientEventForwarder(config)
        AppState.setPttButtons(eventForwarder)
        AppState.setConnection(BleButtonManager.create(eventForwarder))
        // API 23 and later route audio through Bluetooth SCO output; older devices get the base
        // route controller.
        val audioRouteController: AudioRouteController = if (Build.VERSION.SDK_INT >= 23) {
            BluetoothScoOutput(config)
        } else {
            AudioRouteController(config)
        }
        // The smart audio and legacy Bluetooth settings reach the route as they change; a wired
        // headset plugged in or out sets the speaker again.
        audioRouteController.bindLifecycle(HeadsetConnectionMonitor())
        AppServices.setCodec(CodecFactory(config))
        AppServices.setMediaSink(audioRouteController)
        val keyDispatcher = KeyDispatcher(eventForwarder, audioRouteController, PressHistory, config, TimerManager.getInstance())
        AppServices.setSessionStore(keyDispatcher)
        // The vendor headset's buttons reach the key dispatcher through its SDK; the button store,
        // the BLE manager and the add-button screen find its controller in AppServices.
        AppServices.replaceCache(RennoTiaController(AppGlobals.appContext, keyDispatcher, eventForwarder, AppState.getUiRunner(),
            AppState.getLanguageManager(), AppGlobals.logSink, AppGlobals.permissions))
        // A saved SPP button's presses and releases reach the key dispatcher on the main thread,
        // as the BLE buttons' do; the key code tells its keys apart. While the add-button screen
        // waits (it connects every paired button), a button not saved yet is offered to it.
        AppState.getSppClient().addCallback(object : ScanCallback {
            // Scan results are ignored; only device updates are turned into key presses.
            override fun onScanResult(address: String?, name: String?, state: Int) {}

            override fun onDeviceUpdated(address: String?, name: String?, pressed: Boolean, keyCode: Int) {
                // A null address returns at once. An unknown address becomes a hold-to-talk button
                // named after the device, or after the address when the name is null, and only
                // while the dispatcher has pending listeners; otherwise the update is dropped.
                val button = address?.let { eventForwarder.findByAddress(it) }
                    ?: address?.takeIf { keyDispatcher.hasPendingListeners() }
                        ?.let { BluetoothButton.create(it, name ?: it, TalkMode.HOLD_TO_TALK, true) } ?: return
                val state = if (pressed) ButtonState.PRESSED else ButtonState.RELEASED
                AppState.getUiRunner().post { keyDispatcher.consumeKey(PressInfo(button, state, ButtonKind.Ptt1, keyCode), null) }
            }
        })
        val notificationHelper: NotificationHelper = NotificationHelper()
        val gattConnection: AlertSoundPlayer = AlertSoundPlayer(config, notificationHelper, SeldezoBaseApplication.getInstance())
        // With push disabled by the device provider, a no-op token manager stands in, so no push
        // token is requested.
        AppServices.setStore(if (DeviceInfo.provider.isPushDisabled()) {
            NoOpPushTokenManager()
        } else {
            val context: Context? = AppGlobals.appContext
            PushTokenManager(config, context)
        })
        // The same AlertSoundPlayer instance is given to the client and registered as the session
        // state.
        val client = SessionManager(config, gattConnection)
        AppState.setSessionState(gattConnection)
        AppState.setMainScreen(SoftProfileSource(client))
        // This one wrapper is both the audio router and the ChatDelegate's session state.
        val clientSessionState: ClientSessionState = ClientSessionState(client)
        AppState.setAudioRouter(clientSessionState)
        // One updater instance serves as the notifications entry and feeds BackgroundEnvironment,
        // which ImageSender wraps together with the ChatDelegate.
        val tlsProviderUpdater = TlsProviderUpdater()
        AppState.setNotifications(tlsProviderUpdater)
        val weatherAlertLoader = BackgroundEnvironment(client, tlsProviderUpdater)
        val chatDelegate = ChatDelegate(client, clientSessionState)
        AppState.setContactsStore(chatDelegate)
        AppState.setStatusStore(ImageSender(chatDelegate, weatherAlertLoader))
        // The session's voice message manager answers the app's talk controls (CallManager).
        AppState.setMessaging(client.messageManager)
        // Configured values are in seconds
        NetworkConfig.setConnectTimeout(config.rlkaIntervalEntry().value.toInt() * 1000)
        // Each value is truncated to Int and multiplied by 1000, so 20 s becomes 20000 ms; note
        // that connect and ping read the rlka entries, while receive and send read the snka
        // entries.
        NetworkConfig.setReceiveTimeout(config.snkaIntervalWiFiEntry().value.toInt() * 1000)
        NetworkConfig.setSendTimeout(config.snkaIntervalEntry().value.toInt() * 1000)
        NetworkConfig.setPingTimeout(config.rlkaIntervalWiFiEntry().value.toInt() * 1000)
        // The relay's requests time out after its fixed 10 s (-1 until set: every send timed out).
        RelayServer.setDefaultTimeout()
        val factory = AnalyticsRouter.Factory
        val context = AppGlobals.appContext
        // The logger is created and registered first, then read back and given the push permission
        // properties at once.
        AppServices.setLogger(factory.create(config, AppGlobals.logSink, context))
        val analytics = AppServices.getLogger()
        val pushPermissionProperties = PushPermissionProperties(AppGlobals.appContext)
        analytics.onResult(pushPermissionProperties.properties)
        ContactList.useCustomBuddyOrder()
        AppState.getLanguageManager().clearCache()
        // The same NotificationCenter handles pushes and is counted; the client's cache and
        // plug-in handler are counted alongside it.
        val notificationCenter = NotificationCenter()
        AppState.setPushHandler(notificationCenter)
        CounterRegistry.register(notificationCenter)
        val mediaQueue = client.cache
        CounterRegistry.register(mediaQueue)
        val plugInHandler = client.plugInHandler
        CounterRegistry.register(plugInHandler)
        val context2 = AppGlobals.appContext
        // User interaction events reach the MDM controller through the handler and adapter chain
        // registered on the ChatDelegate.
        val mdmInteractionController = MdmInteractionController(client)
        val userInteractionHandler = UserInteractionHandler(mdmInteractionController)
        val interactionListenerAdapter = InteractionListenerAdapter(userInteractionHandler)
        chatDelegate.registerListener(interactionListenerAdapter)
        // The restriction receiver is registered on API 26 and later only, for exactly the enable
        // and disable actions.
        if (Build.VERSION.SDK_INT >= 26) {
            val msgRestrictionFilter = MessageRestrictionReceiver()
            val msgRestrictionIntentFilter = IntentFilter()
            msgRestrictionIntentFilter.addAction("com.seldezo.intent.userInteractions.disable")
            msgRestrictionIntentFilter.addAction("com.seldezo.intent.userInteractions.enable")
            context2.registerReceiver(msgRestrictionFilter, msgRestrictionIntentFilter)
        }
        var appName = AppGlobals.appName
        // A null or empty app name falls back to the package name for file storage.
        if (StringUtils.isNullOrEmpty(appName)) {
            appName = AppGlobals.appContext.packageName
        }
        val context3 = AppGlobals.appContext
        AppServices.setPresence(AppFileStorage(appName, context3))


        val application = SeldezoBaseApplication.getInstance()
        client.removeObserver(application)
        // From here AppState.getClient() returns this client, so forwarded button events and code
        // running during the account switch below can reach it.
        AppState.setClient(client)

        // The device's managed configuration (MDM) is read now and on each change: a network
        // switch that its first read started signs in the managed account instead of the saved one.
        if (!MdmConfigManager.instance.start(context3, client)) {
            // When the MDM manager does not start, the saved account is switched in on the
            // client's task queue with a null result, and this thread waits for it. Failures and
            // interruption are logged and creation continues without an account.
            val task = FutureTask(SwitchTask(client, 0), null)
            client.postTask(task)


            try {
                task.get()
            } catch (e: ExecutionException) {
                AppGlobals.logSink.error("Failed to set initial account " + ImageUtils.stackTraceToString(e), e)
            } catch (e: InterruptedException) {
                AppGlobals.logSink.error("Failed to set initial account " + ImageUtils.stackTraceToString(e), e)
            }
        }

        AppGlobals.logSink.info(
            ("Created client instance (thread ${Thread.currentThread().id}) in ${SystemClock.elapsedRealtime() - ct} ms")
        )

        // The default contact is the only favorite; the talk screen goes back to it after the
        // reselect delay.
        val defaultContact = DefaultContactSelection(client, config)
        // The updater gets suppliers for the default contact, the contact list and the client,
        // plus the timer start and stop callbacks. It is registered as the feature flags and then
        // started through a cast back to its own type.
        AppState.setFeatureFlags(DefaultContactUpdater({ defaultContact }, { client.contactList }, { client },
            defaultContact::startTimer, defaultContact::stopTimer))
        (AppState.getFeatureFlags() as DefaultContactUpdater).start()
        val trackerFactory = TrackerFactoryImpl()
        AppState.setLocationManager(LocationHub(trackerFactory))

        // Let the caller finish setup on the main thread before the client is published
        launch(Dispatchers.Main.immediate) {
            // Dispatchers.Main.immediate runs onReady inline when already on the main thread, and
            // join suspends create until onReady returns.
            onReady(client)
        }.join()

        // Publishing last means every subscriber sees a client whose onReady has run; the
        // BehaviorSubject also replays it to later subscribers.
        ClientHolder.subject.onNext(client)

    }

    /**
     * Turns each button press into a ButtonEvent posted to the current client; with no client, the
     * press is dropped.
     */
    class ClientEventForwarder(configAccess: ConfigAccess) : ButtonManager(configAccess) {
        override fun onButtonPressed(bb: ButtonBinding?) {
            AppState.getClient()?.postEvent(ButtonEvent(bb))
        }
    }
}
