/*
 * Connects to a headset through its SDK and turns the SDK's button callbacks into PressInfo events
 * for keyDispatcher, while tracking link state in a local flag published through a
 * BehaviorSubject. startScanning and stopScanning call requestConnect, which adds this object as
 * SDK listener when location and network checks pass, and they register an ACL broadcast receiver;
 * clear undoes both. Reconnects are posted on runner 2000 ms after a drop or an SDK exception. The
 * flags manualDisconnect, retriedConnect and autoConnecting decide whether a drop reconnects, a
 * failure is retried once, or an error toast is shown. Most actions happen only while
 * controllerApi.alerts is non-empty.
 */
package app.rennotia

import android.annotation.TargetApi
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.content.BroadcastReceiver
import android.content.Context
import android.content.IntentFilter
import app.bluetooth.BluetoothDeviceWrapper
import app.bluetooth.findService
import app.bluetooth.normalizeUuid
import app.button.KeyDispatcher
import app.button.PressInfo
import app.buttons.ButtonKind
import app.buttons.ButtonState

import app.buttons2.RennoTiaButton
import app.chat.BluetoothController
import app.chat.ControllerApi
import app.core.Scheduler
import app.language.TextFormatter
import app.statebroadcast.ConnectionState
import app.ui.Logger
import app.ui.PermissionHelper
import com.seldezo.ui.Svc
import com.seldezo.ui.rennotia.RennoTiaReceiver
import io.reactivex.rxjava3.core.Observable
import com.rennotia.blueparrottsdk.BPHeadsetApi
import com.rennotia.blueparrottsdk.BPHeadsetProvider
import timer.BackgroundTimer
import java.util.Locale
import java.util.regex.Pattern

/**
 * Takes callbacks from the headset SDK through its HeadsetListener and turns button events into key presses for
 * keyDispatcher. It also reports connection state through observeConnected().
 */
@TargetApi(21)
class RennoTiaController(
    context: Context,
    private val keyDispatcher: KeyDispatcher,
    private val controllerApi: ControllerApi,
    private val runner: Scheduler,
    private val textFormatter: TextFormatter,
    private val logger: Logger,
    private val permissionHelper: PermissionHelper
) : BluetoothController, BPHeadsetApi.HeadsetListener {
    private val appContext: Context
    private val headset: BPHeadsetApi.BPHeadset
    private val aclReceiver: RennoTiaReceiver
    /**
     * Whether headset.addListener(this) is in effect; requestConnect sets it and clear and
     * removeDevice reset it, so the listener is added and removed at most once each.
     */
    private var listenerAdded: Boolean = false
    /**
     * Whether aclReceiver is registered with appContext; it is read and written only inside
     * synchronized(this) in registerAclReceiver and clear, so the receiver is not registered twice
     * or unregistered while absent.
     */
    private var receiverRegistered: Boolean = false
    /**
     * Set by disconnect() so that onDisconnect() does not schedule a reconnect. It is cleared by the
     * next onConnect() or onDisconnect().
     */
    private var manualDisconnect: Boolean = false
    /**
     * Limits the error-10 retry in onConnectFailure() to one attempt per successful connection.
     * onConnect() resets it.
     */
    private var retriedConnect: Boolean = false
    // Set while a connect attempt started after an ACL connection is pending
    private var autoConnecting: Boolean = false
    /**
     * Puts a 500 ms delay between a button-down from j and its PRESSED event. If f reports the
     * release while the timer still runs, neither PRESSED nor RELEASED is sent; a 700 ms hold
     * sends PRESSED at 500 ms and RELEASED at 700 ms.
     */
    private val buttonDownFilter: BackgroundTimer
    /**
     * Local link flag, set by onConnect and by every button callback, cleared by disconnect and
     * onDisconnect; isConnected also asks the SDK.
     */
    private var connected: Boolean = false
    private val connectedSubject: io.reactivex.rxjava3.subjects.BehaviorSubject<Boolean>

    /**
     * Order matters: headset needs appContext, and the subject's seed reads isConnected, which
     * calls headset.isConnected().
     */
    init {
        // registerAclReceiver and clear both use this application context, so the receiver is
        // unregistered from the same Context it was registered with.
        this.appContext = context.getApplicationContext()
        this.headset = BPHeadsetProvider.getInstance(this.appContext)
        this.aclReceiver = RennoTiaReceiver(this)
        this.buttonDownFilter = BackgroundTimer()
        this.connectedSubject = io.reactivex.rxjava3.subjects.BehaviorSubject.createDefault(this.isConnected)
    }

    /**
     * The SDK listener and ACL receiver are removed only when no alerts are configured; otherwise
     * they stay active.
     */
    override fun close() {
        if (this.controllerApi.alerts.isNullOrEmpty()) {
            this.logger.warn("(RENNOTIA) Done adding buttons: no RennoTia button present, removing listeners")
            this.clear()
        }
    }

    override fun onConnectProgress(index: Int) {
    }

    override fun clear() {
        this.logger.warn("(RENNOTIA) Cleanup")
        if (this.listenerAdded) {
            this.listenerAdded = false
            this.headset.removeListener(this)
        }
        synchronized(this) {
            if (this.receiverRegistered) {
                val context = this.appContext
                context.unregisterReceiver(this.aclReceiver)
                this.receiverRegistered = false
            }
        }
    }

    override fun connectDevice(device: BluetoothDevice) {
        if (this.isConnected2(device)) {
            this.logger.warn("(RENNOTIA) Trying to connect via SDK")
            // The SDK connect starts 2000 ms after the ACL link appears. autoConnecting makes onConnectFailure()
            // skip the error toast for this attempt.
            this.runner.postDelayed(Runnable { this.autoConnecting = true; this.requestConnect() }, 2000)
        }
    }

    /**
     * Does nothing when isConnected is false, so a repeated call is a no-op once the SDK also
     * reports no link.
     */
    override fun disconnect() {
        this.logger.warn("(RENNOTIA) Explicitly disconnecting")
        if (this.isConnected) {
            // Local state is cleared before the SDK call. Because manualDisconnect is set, the onDisconnect()
            // callback that follows will not reconnect.
            this.connected = false
            this.connectedSubject.onNext(false)
            this.manualDisconnect = true
            this.headset.disconnect()
        }
    }

    override fun e(index: Int) {
    }

    override fun onHeadsetUpdate() {
    }

    override fun i(index: Int) {
    }

    /**
     * Matches on the lowercased name: true if NAME_PATTERN occurs anywhere in it, e.g. "a123-xt",
     * or "Z987XT" lowercased to "z987xt", or if it contains any of NAME_HINTS. A device with no
     * name never matches.
     */
    override fun isConnected2(device: BluetoothDevice): Boolean {
        val name = BluetoothDeviceWrapper(device).name
        return if (name != null) {
            val lowerCase = name.lowercase(Locale.ROOT)
            NAME_PATTERN
                .matcher(lowerCase)
                .find() || NAME_HINTS.any { lowerCase.contains(it) }
        }
        else false
    }

    override fun observeConnected(): Observable<Boolean> {
        return connectedSubject
    }

    /**
     * Error 10 is retried at once, but only once until the next onConnect. Example: an automatic
     * attempt fails with 10 and is retried with autoConnecting still true; a second 10 falls to
     * the last branch, which clears autoConnecting without a toast. The toast needs a
     * non-automatic attempt and non-empty alerts.
     */
    override fun onConnectFailure(errorCode: Int) {
        logger.warn("(RENNOTIA) Failed to connect to RennoTia via SDK (error code: $errorCode)")

        if (errorCode == 10 && !retriedConnect) {
            retriedConnect = true
            requestConnect()
        } else if (!autoConnecting && !controllerApi.alerts.isNullOrEmpty()) {
            Svc.showToast(textFormatter.formatPresence(ConnectionState.ERROR, "RennoTia"), null)
        } else {
            autoConnecting = false
        }
    }

    override fun onConnect() {
        retriedConnect = false
        manualDisconnect = false
        autoConnecting = false
        connected = true
        connectedSubject.onNext(true)
        logger.warn("(RENNOTIA) Connected")
        if (!headset.isSdkModeEnabled()) {
            logger.warn("(RENNOTIA) Enabling RennoTia SDK mode")
            headset.enableSdkMode()
        }
        if (!controllerApi.alerts.isNullOrEmpty()) {
            controllerApi.setOnEventListener(null)
            Svc.showToast(textFormatter.formatPresence(ConnectionState.CONNECTED, "RennoTia"), null)
        }
    }

    /**
     * Acts only if isConnected is still true when the SDK reports the drop. The 2000 ms reconnect,
     * and the clearing of manualDisconnect in its place, happen only when alerts is non-empty.
     */
    override fun onDisconnect() {
        this.logger.warn("(RENNOTIA) Disconnected (manual: " + manualDisconnect + "; was connected previously: " + this.isConnected + ")")
        this.autoConnecting = false
        if (this.isConnected) {
            this.connected = false
            this.connectedSubject.onNext(false)
            if (!this.controllerApi.alerts.isNullOrEmpty()) {
                this.controllerApi.setOnEventListener(null)
                Svc.showToast(this.textFormatter.formatPresence(ConnectionState.DISCONNECTED, "RennoTia"), null)
                if (!this.manualDisconnect) {
                    this.runner.postDelayed(Runnable { this.requestConnect() }, 2000)
                } else {
                    this.manualDisconnect = false
                }
            }
        }
    }

    /**
     * Every button callback sets connected and publishes true, so a press also refreshes link
     * state. This one sends DOUBLE_TAPPED with ButtonKind.Previous.
     */
    override fun c(index: Int) {
        connected = true
        connectedSubject.onNext(true)
        // The button id is "RennoTia" plus the SDK index. If no button with that id is
        // configured, a new RennoTiaButton is built for this press only.
        val string = "RennoTia$index"
        var buttonById = controllerApi.findButtonById(string)
        if (buttonById == null) {
            buttonById = RennoTiaButton(string, "RennoTia", true)
        }
        keyDispatcher.consumeKey(PressInfo(buttonById, ButtonState.DOUBLE_TAPPED, ButtonKind.Previous), null)
    }

    override fun j(index: Int) {
        connected = true
        connectedSubject.onNext(true)
        buttonDownFilter.schedule(500L, Runnable { dispatchPressed(this, index) }, "RennoTia button down filter")
    }

    override fun p(index: Int) {
        connected = true
        connectedSubject.onNext(true)
        val string = "RennoTia$index"
        var buttonById = controllerApi.findButtonById(string)
        if (buttonById == null) {
            buttonById = RennoTiaButton(string, "RennoTia", true)
        }
        keyDispatcher.consumeKey(PressInfo(buttonById, ButtonState.TAPPED, ButtonKind.Next), null)
    }

    /**
     * A running filter means the press began under 500 ms ago and PRESSED was never sent, so the
     * release is swallowed too; otherwise RELEASED follows the PRESSED already dispatched.
     */
    override fun f(index: Int) {
        connected = true
        connectedSubject.onNext(true)
        if (buttonDownFilter.isRunning) {
            buttonDownFilter.stop()
        } else {
            val string = "RennoTia$index"
            var buttonById = controllerApi.findButtonById(string)
            if (buttonById == null) {
                buttonById = RennoTiaButton(string, "RennoTia", true)
            }
            keyDispatcher.consumeKey(PressInfo(buttonById, ButtonState.RELEASED, ButtonKind.Ptt1), null)
        }
    }

    /**
     * True if either the local flag or the SDK says connected, so just after disconnect() it can
     * still read true until the SDK side drops.
     */
    override val isConnected: Boolean
        get() {
        return connected || headset.isConnected()
    }

    /**
     * Used as the SDK exception hook. A receiver whose class name contains "rennotia" triggers
     * a disconnect and then a reconnect 2000 ms later. With no alerts, nothing happens.
     */
    override fun registerReceiver(receiver: BroadcastReceiver) {
        if (controllerApi.alerts.isNullOrEmpty()) {
            return
        }
        // javaClass.name is the fully qualified name, so the package can supply the match:
        // com.seldezo.ui.rennotia.RennoTiaReceiver contains "rennotia". The check is
        // case-sensitive.
        val className = receiver.javaClass.name
        if (className.contains("rennotia")) {
            logger.warn("(RENNOTIA) SDK threw an exception, reconnecting")
            // The disconnect happens only while connected, but the reconnect is posted either way.
            if (isConnected) {
                headset.disconnect()
            }
            runner.postDelayed(Runnable { requestConnect() }, 2000)
        }
    }

    override fun startScanning() {
        this.logger.warn("(RENNOTIA) Starting")
        if (!this.controllerApi.alerts.isNullOrEmpty()) {
            this.logger.warn("(RENNOTIA) RennoTia button present, activating listeners")
            this.requestConnect()
            this.registerAclReceiver(this.appContext)
        }
    }

    /**
     * Unlike startScanning this does not check alerts; it connects and registers the receiver
     * whenever the listener is missing or the SDK reports no link.
     */
    override fun stopScanning() {
        this.logger.warn("(RENNOTIA) Adding buttons")
        if (!this.listenerAdded || !this.headset.isConnected()) {
            this.logger.warn("(RENNOTIA) No RennoTia button present, activating listeners to add one")
            this.requestConnect()
            this.registerAclReceiver(this.appContext)
        }
    }

    /**
     * Only a matching device while nothing is connected removes the SDK listener; the ACL receiver
     * stays registered until clear.
     */
    override fun removeDevice(device: BluetoothDevice) {
        if (!this.isConnected) {
            if (this.isConnected2(device)) {
                this.logger.warn("(RENNOTIA) No more devices, stopping listener")
                if (this.listenerAdded) {
                    this.listenerAdded = false
                    this.headset.removeListener(this)
                }
            }
        }
    }

    /**
     * Check and registration run under one lock, so repeated calls register once; the filter takes
     * the ACL_CONNECTED and ACL_DISCONNECTED broadcasts.
     */
    private fun registerAclReceiver(context: Context) {
        synchronized(this) {
            if (!this.receiverRegistered) {
                val localIntentFilter = IntentFilter()
                localIntentFilter.addAction("android.bluetooth.device.action.ACL_CONNECTED")
                localIntentFilter.addAction("android.bluetooth.device.action.ACL_DISCONNECTED")
                context.registerReceiver(this.aclReceiver, localIntentFilter)
                this.receiverRegistered = true
            }
        }
    }

    /**
     * When already connected this only clears autoConnecting. Otherwise the listener is added at
     * most once, and only with location enabled and a network available, while headset.connect()
     * runs in every not-connected case, listener or not.
     */
    private fun requestConnect() {
        logger.warn("(RENNOTIA) Requested connect via SDK (headset already connected: ${this.isConnected})")
        if (this.isConnected) {
            this.autoConnecting = false
        } else {
            if (!this.listenerAdded && this.permissionHelper.isLocationEnabled() && this.permissionHelper.isNetworkAvailable()) {
                this.listenerAdded = true
                this.headset.addListener(this)
            }
            this.headset.connect()
        }
    }

    /**
     * A GATT connection counts as owned when it exposes the service with this fixed UUID; if
     * normalizeUuid returns null the answer is false.
     */
    override fun isGattOwned(gatt: BluetoothGatt): Boolean {
        val normalizeUuid = normalizeUuid("95665A00-8704-11E5-960C-0002A5D5C51B")
        return if (normalizeUuid != null) gatt.findService(normalizeUuid) != null else false
    }

    companion object {
        private val NAME_PATTERN: Pattern = Pattern.compile("[a-z][0-9]{3}-?xt")
        private val NAME_HINTS = listOf("vxi", "parrott")

        // The delayed tasks under the names the Java runnables call them: a reconnect after the
        // link dropped, a connect through the SDK once the link is up, and a reconnect after an
        // SDK failure.
        @JvmStatic
        fun onDelayedRetry(controller: RennoTiaController) = controller.requestConnect()

        @JvmStatic
        fun onDelayedReconnect(controller: RennoTiaController) {
            // Sets autoConnecting before connecting, as connectDevice's runnable does, so a
            // failure of this attempt shows no toast.
            controller.autoConnecting = true
            controller.requestConnect()
        }

        @JvmStatic
        fun notifyConnection(controller: RennoTiaController) = controller.requestConnect()

        /**
         * Stopping the timer first lets the later f see it as not running and dispatch RELEASED;
         * an unconfigured id falls back to a new RennoTiaButton.
         */
        internal fun dispatchPressed(bluetoothController: RennoTiaController, index: Int) {
            bluetoothController.buttonDownFilter.stop()
            val string = "RennoTia$index"
            val buttonById = bluetoothController.controllerApi.findButtonById(string) ?: RennoTiaButton(string, "RennoTia", true)
            bluetoothController.keyDispatcher.consumeKey(PressInfo(buttonById, ButtonState.PRESSED, ButtonKind.Ptt1), null)
        }
    }
}
