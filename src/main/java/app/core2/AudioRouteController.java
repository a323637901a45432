/*
 * Keeps the app's audio output (speaker, earpiece, wired headset, Bluetooth SCO or a selected
 * wearable) in step with what the user and the app want, and drives the system AudioManager and a
 * Bluetooth audio manager to match. Callers hold counted locks for device, focus, microphone and
 * Bluetooth use. updateAudioState compares the wanted route with the one last applied, requests or
 * abandons audio focus, and starts or stops SCO. Callbacks that must wait for SCO are parked in
 * connect or disconnect maps, which onStateChanged drains when the link settles. A change between
 * immediate and on-demand routing is queued in nextAudioMode and applied only once the device and
 * focus counts are both zero.
 */
package app.core2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioManager;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import app.audio.callbacks.AudioDevice;
import app.bluetooth.BleConnection;
import app.bluetooth.ConnectionManager;
import app.bluetooth.BluetoothController;
import app.bluetooth.DeviceInfo;

import app.buttons.ConnectionState;
import app.buttons2.BluetoothButton;
import app.chat.ContactBase;
import app.chat.DispatchRunnable2;
import app.chat.DispatchRunnable3;
import app.chat.DispatchTask;
import app.chat.QuadCallTask;
import app.chat.ServiceTask2;
import app.chat.SessionManager;
import app.chat.SwitchTask;
import app.core.TaskDispatcher;
import app.message.CallManager;
import app.media.MediaSink;
import io.reactivex.rxjava3.disposables.Disposable;
import app.valvato.DispatchPredicate;
import app.settings2.ConfigAccess;
import app.settings2.SettingEntry;
import app.ui.AppGlobals;
import app.ui.Logger;
import app.ui.SyncController;
import app.ui.SyncNotifier;
import app.util2.DelayMillis;
import app.util2.ListUtils;
import app.util2.StringUtils;

import com.seldezo.ui.Svc;
import com.seldezo.ui.SeldezoBaseApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AudioRouteController implements MediaSink, SyncController.ProgressListener, BleConnection.ConnectionListener, ConnectionManager.Session {
    /**
     * Number of Bluetooth users, changed under the monitor of this. In on-demand mode a positive
     * count makes the controller hold focus, but only while the Bluetooth manager reports a
     * connected link.
     */
    private int bluetoothRefCount;
    private BluetoothAudioManager btController;
    protected AudioManager audioManager;
    /**
     * Maps a timer handle from scheduleCallback to a callback waiting for SCO to leave CONNECTING.
     * runPendingCallbacks drains it from onStateChanged.
     */
    private final HashMap connectCallbacks = new HashMap();
    /**
     * Whether the state last applied by updateAudioState held focus and routing. It is compared
     * with the newly computed wish to detect a change.
     */
    private boolean focusRequested;

    @Nullable
    private Disposable stateSubscription;

    /**
     * Snapshot of whether SCO was already up before this controller took the route. It is not
     * refreshed while a start or stop is still in flight.
     */
    private boolean scoConnected;
    /**
     * SPP button manager. syncDevices fills it lazily, and every user checks it for null.
     */
    private ConnectionManager audioDevices;
    /**
     * Same layout as connectCallbacks, for callbacks waiting for SCO to reach DISCONNECTED.
     */
    private final HashMap disconnectCallbacks = new HashMap();
    private int micRefCount;
    /**
     * Focus gain type last granted: 0 means none held, 2 or 3 are the values passed to
     * requestAudioFocus.
     */
    private int focusType;
    private boolean devicesLocked;
    /**
     * User preference for routing over Bluetooth, persisted by setBluetoothEnabled and
     * setDefaultRoute.
     */
    private boolean bluetoothWanted;
    /**
     * Mode requested by the smart-mode setting. updateAudioState copies it into audioMode only
     * when no device or focus lock is held.
     */
    private ContentLoadMode nextAudioMode;
    private int focusCount;
    private boolean speakerOn;
    /**
     * Speaker state last applied while holding focus. With speakerOn it lets updateAudioState see
     * a speaker-only change.
     */
    private boolean lastSpeakerOn;
    private HeadsetMonitor currentMode;
    private boolean bluetoothOn;
    /**
     * Bluetooth state last applied while holding focus. It counts as off while legacyPending is
     * set.
     */
    private boolean lastBluetoothOn;
    /**
     * Consecutive 100 ms deferrals made while a previous SCO disconnect is still pending. It is
     * capped at 10 and reset once a change goes through.
     */
    private int focusRetries;

    private com.seldezo.ui.AudioFocusDispatcher focusListener;

    @NonNull
    protected final ConfigAccess settings;

    @NonNull
    protected final SettingEntry<Boolean> smartModeSetting;

    @NonNull
    protected final SettingEntry<Integer> legacyModeSetting;
    /**
     * Set when SCO was started for a holder and the connect has not yet settled. A later call with
     * no change then queues its callback on the same wait.
     */
    private boolean scoPending;
    private ContentLoadMode audioMode;
    private final int sdkVersion;
    private int deviceCount;
    private MediaButtonController scoTimer;
    /**
     * True from onCallStarted until onBluetoothStateChanged. While set, updateAudioState only
     * dispatches its callback and routing changes are not applied.
     */
    private boolean inCall;
    /**
     * Immediate-mode flag meaning SCO has been started for the current holders. onStateChanged
     * clears it when SCO drops so applyAudioMode can start it again.
     */
    private boolean modeApplied;
    /**
     * Holds the handle of the pending "bluetooth state" debounce timer, or 0 when none is pending.
     * It is also used as its own lock.
     */
    private final DelayMillis scoLock;
    /**
     * Address of the selected wearable as stored in settings. It is kept under the devices lock
     * together with selectedDevice.
     */
    private String wearableId;
    /**
     * Speakerphone state captured when focus is first taken. The speaker goes back to it when
     * focus is given up.
     */
    private boolean speakerphoneOn;
    /**
     * Set by onBluetoothStateChanged and cleared by onCallStarted or applySpeakerState. It tells
     * onProgress whether to force the Bluetooth route back on after the debounce.
     */
    private boolean btPending;
    private boolean speakerActive;
    /**
     * Set when SCO was stopped for a release and the disconnect has not yet arrived. Acquires are
     * deferred while it is set, and on-demand mode clears it on DISCONNECTED.
     */
    private boolean legacyPending;
    /**
     * Route used when Bluetooth is off: true means speaker, false means earpiece or handset.
     * Losing a headset with no wired headset present resets it to true.
     */
    private boolean defaultSpeaker;
    /**
     * Audio devices kept sorted by AudioDevice.getComparator(), because lookups use sorted search.
     * Its monitor also guards selectedDevice and wearableId.
     */
    private final ArrayList devices;
    private AudioDevice selectedDevice;
    /**
     * Runnables cached so that repeated requestFocus and abandonFocus calls post the same
     * instance.
     */
    private UiTask refreshTask;
    private CallbackRunner pollTask;

    /**
     * Reads the user's Bluetooth, wearable and smart-mode preferences, finds the AudioManager,
     * builds the Bluetooth manager and mode policy, and applies the starting speaker and Bluetooth
     * state.
     */
    public AudioRouteController(@NonNull ConfigAccess settings) {
        this.audioMode = ContentLoadMode.IMMEDIATE;
        this.nextAudioMode = ContentLoadMode.IMMEDIATE;
        this.defaultSpeaker = true;
        this.devices = new ArrayList();
        new ArrayList();

        this.settings = settings;
        this.smartModeSetting = settings.onDemandAudioModeEntry();
        this.legacyModeSetting = settings.legacyBtEntry();
        this.sdkVersion = Build.VERSION.SDK_INT;
        this.inCall = Svc.isInCall();
        this.scoLock = new DelayMillis();

        ConfigAccess config = AppState.getConfig();
        Context context = AppGlobals.getAppContext();

        try {
            // "audio" is the Context.AUDIO_SERVICE name. If the lookup fails or throws,
            // audioManager stays null, and the methods that use it check for that.
            Object service = context.getSystemService("audio");
            this.audioManager = (AudioManager)service;
            if (this.audioManager == null) {
                AppGlobals.getLogSink().info("(AUDIO) Can't get system audio manager");
            }
        } catch (Throwable error) {
            AppGlobals.getLogSink().error("(AUDIO) Failed to get system audio manager", error);
        }

        if (this.audioManager == null) {
            AppGlobals.getDiagnostics().logWarning("can't obtain the audio manager");
        }

        // The preference and setting entries are read once here. Later changes arrive through the
        // listeners added in bindLifecycle.
        this.bluetoothWanted = ((Boolean)settings.userWantsBluetoothEntry().getValue()).booleanValue();
        this.wearableId = settings.getString("userWantsWearable");
        // Both mode fields start equal, so no switch is pending at startup.
        this.nextAudioMode = this.smartModeSetting.getValue() ? ContentLoadMode.ONDEMAND : ContentLoadMode.IMMEDIATE;
        this.audioMode = this.nextAudioMode;
        this.btController = new BluetoothAudioManager(this);
        config = AppState.getConfig();

        Logger logSink = AppGlobals.getLogSink();
        // getAudioModeHandler creates and caches the policy for the current mode here, besides
        // returning it for the log line.
        HeadsetMonitor mode = this.getAudioModeHandler();
        logSink.warn(new StringBuilder("(AUDIO) Mode: ").append(mode.getMode()).toString());
        // Must follow the creation of btController, since applyLegacyMode does nothing without it.
        this.applyLegacyMode();
        this.btController.checkScoAvailable(true);

        // scoTimer is shared with setScoActive and cancelScoTimer under the same monitor, so any
        // previous timer is stopped before it is replaced.
        synchronized(this) {
            if(this.scoTimer != null) {
                this.scoTimer.stop();
            }
            this.scoTimer = new MediaButtonController();
        }

        this.speakerphoneOn = this.defaultSpeaker;
        // Bluetooth starts on only when the user wants it and the manager already reports a busy
        // headset. For example, wanted with no headset gives false, so the speaker or earpiece
        // route is used.
        boolean bluetoothOn = this.bluetoothWanted && this.btController.isBusy();
        this.applySpeakerState(this.speakerphoneOn, bluetoothOn);
    }

    /**
     * Each key is a timer handle from scheduleCallback. The handle is passed to
     * TimerManager.isComplete just before its callback runs, and the map is cleared under its own
     * lock, so each entry runs at most once here.
     */
    private void runPendingCallbacks(Map<Long, Runnable> callbacks) {
        synchronized(callbacks) {
            for (Map.Entry<Long, Runnable> entry : callbacks.entrySet()) {
                TimerManager.getInstance().isComplete(entry.getKey().longValue());
                entry.getValue().run();
            }

            callbacks.clear();
        }
    }

    /**
     * Defers the state work to the UI runner rather than running it on the calling thread.
     */
    private void scheduleAudioUpdate() {
        AppState.getUiRunner().post(new app.core2.DispatchTask(this, 0));
    }

    /**
     * Only acts when no Bluetooth headset is busy, and then returns to the default speaker or
     * earpiece route.
     */
    public static void restoreSpeaker(AudioRouteController controller) {
        if (!controller.isBluetoothConnected()) {
            controller.applySpeakerState(controller.defaultSpeaker, false);
        }
    }

    /**
     * Turns the Bluetooth route back on only if the user wants it and it is currently off. The
     * device list is refreshed in either case.
     */
    public static void restoreBluetoothMode(AudioRouteController controller) {
        if (!controller.bluetoothOn && controller.bluetoothWanted) {
            ConfigAccess config = AppState.getConfig();
            Logger logSink = AppGlobals.getLogSink();
            logSink.warn("(AUDIO) Restoring bluetooth mode");
            controller.applySpeakerState(controller.defaultSpeaker, true);
        }

        controller.refreshDevices();
    }

    /**
     * Undoes one acquireDeviceLock. The callback runs exactly once: through updateAudioState when
     * that takes it over, otherwise through the dispatch at the end.
     */
    public static void releaseDeviceLock(AudioRouteController controller, Runnable callback) {
        if (controller.deviceCount > 0) {
            --controller.deviceCount;
            if (controller.updateAudioState(callback)) {
                return;
            }
        } else {
            // With the count already at zero, the release is logged and the count stays at 0. The
            // callback still runs.
            ConfigAccess config = AppState.getConfig();
            Logger logSink = AppGlobals.getLogSink();
            logSink.info("(AUDIO) Device underlock attempted");
        }

        TaskDispatcher.dispatch(callback, null);
    }

    /**
     * Rechecks that the Bluetooth route is really carried by SCO, and falls back or reconnects
     * when it is not. When Bluetooth is off or SCO is still on, it only notifies listeners.
     */
    public static void checkBluetoothHeadset(AudioRouteController controller) {
        ContentLoadMode onDemandMode = ContentLoadMode.ONDEMAND;
        // An absent manager, a headset that is not busy, or an exception from isBluetoothScoOn all
        // count as SCO lost.
        if (controller.bluetoothOn) {
            boolean bluetoothStillOn;
            try {
                if (controller.isBluetoothConnected()) {
                    AudioManager audio = controller.audioManager;
                    if (audio != null) {
                        bluetoothStillOn = audio.isBluetoothScoOn();
                    } else {
                        bluetoothStillOn = false;
                    }
                } else {
                    bluetoothStillOn = false;
                }
            } catch (Throwable error) {
                bluetoothStillOn = false;
            }

            // For example, with SCO lost and no wired headset, defaultSpeaker becomes true. A busy
            // headset then gets a Bluetooth retry, and a gone headset switches to the speaker.
            if (!bluetoothStillOn) {
                if (!controller.isWiredHeadsetConnected()) {
                    controller.defaultSpeaker = true;
                }

                if (!controller.isBluetoothConnected()) {
                    if (controller.audioMode != onDemandMode) {
                        ConfigAccess config = AppState.getConfig();
                        Logger logSink = AppGlobals.getLogSink();
                        logSink.info("Bluetooth headset is no longer available, switching to normal mode");
                    }

                    controller.applySpeakerState(controller.defaultSpeaker, false);
                    return;
                }

                // The headset is still busy but SCO is off, so the Bluetooth route is applied
                // again to reconnect it.
                if (controller.audioMode != onDemandMode) {
                    ConfigAccess config = AppState.getConfig();
                    Logger logSink = AppGlobals.getLogSink();
                    logSink.info("Bluetooth headset is still available but not connected, reconnect it");
                }

                controller.applySpeakerState(controller.defaultSpeaker, true);
                return;
            }
        }

        controller.notifyAudioChanged();
    }

    /**
     * Immediate-mode counterpart of updateAudioState. When any reference or lock is held, or SCO
     * was already started, it starts or stops SCO to match bluetoothOn. On-demand mode, a call in
     * progress or a missing manager skip straight to dispatching the callback.
     */
    public static void applyAudioMode(AudioRouteController controller, Runnable callback) {
        boolean routedNow = false;
        if (controller.audioMode != ContentLoadMode.ONDEMAND && controller.btController != null && !controller.inCall) {
            // A null callback is ignored by the map helpers, so routedNow is true only when a
            // callback was actually queued for the SCO event.
            if (controller.bluetoothRefCount > 0 || controller.micRefCount > 0 || controller.deviceCount > 0 || controller.modeApplied) {
                if (controller.bluetoothOn) {
                    if (!controller.modeApplied) {
                        ConfigAccess config = AppState.getConfig();
                        Logger logSink = AppGlobals.getLogSink();
                        logSink.warn("(AUDIO) Applying audio mode");
                    }

                    controller.modeApplied = true;
                    controller.addConnectCallback(callback);
                    controller.btController.start();
                    routedNow = callback != null;
                } else if (controller.modeApplied) {
                    boolean deferredRoute = callback != null;
                    controller.addDisconnectCallback(callback);
                    controller.btController.stop();
                    boolean speakerToggleNeeded = controller.speakerOn && !controller.isWiredHeadsetConnected();
                    controller.setSpeakerphone(speakerToggleNeeded);
                    routedNow = deferredRoute;
                }
            }

            // This clears the flag returned by isChanging, which applySpeakerState set before the
            // route switch.
            controller.speakerActive = false;
            controller.notifyAudioChanged();
        }

        if (!routedNow) {
            TaskDispatcher.dispatch(callback, null);
        }
    }

    /**
     * Reapplies the current wanted state so that the speakerphone choice can account for the
     * headset.
     */
    public static void onWiredHeadsetChanged(AudioRouteController controller, boolean plugged) {
        ConfigAccess config = AppState.getConfig();
        Logger logSink = AppGlobals.getLogSink();
        logSink.warn("(AUDIO) Headset headset connected: " + plugged);
        controller.applySpeakerState(controller.speakerOn, controller.bluetoothOn);
    }

    /**
     * Undoes one acquireFocusLock and reevaluates. Extra releases are logged and leave the count
     * at 0.
     */
    public static void releaseFocusLock(AudioRouteController controller) {
        if (controller.focusCount > 0) {
            --controller.focusCount;
            controller.updateAudioState((Runnable)null);
        } else {
            ConfigAccess config = AppState.getConfig();
            Logger logSink = AppGlobals.getLogSink();
            logSink.info("(AUDIO) Focus underlock attempted");
        }

    }

    /**
     * Drops every device and focus lock at once and logs the counts that were cleared. The
     * reevaluation that follows can then abandon focus and apply a queued mode switch.
     */
    public static void resetAudioCounters(AudioRouteController controller) {
        if (controller.focusCount != 0) {
            ConfigAccess config = AppState.getConfig();
            Logger logSink = AppGlobals.getLogSink();
            logSink.warn(new StringBuilder("(AUDIO) Focus reset: ").append(controller.focusCount).toString());
            controller.focusCount = 0;
        }

        if (controller.deviceCount != 0) {
            ConfigAccess config = AppState.getConfig();
            Logger logSink = AppGlobals.getLogSink();
            logSink.warn(new StringBuilder("(AUDIO) Device reset: ").append(controller.deviceCount).toString());
            controller.deviceCount = 0;
        }

        controller.updateAudioState((Runnable)null);
    }

    /**
     * Only records the wanted mode. The switch itself happens in updateAudioState once no locks
     * are held.
     */
    public static void onSmartModeChanged(AudioRouteController controller) {
        boolean smartModeEnabled = controller.smartModeSetting.getValue().booleanValue();
        controller.nextAudioMode = smartModeEnabled ? ContentLoadMode.ONDEMAND : ContentLoadMode.IMMEDIATE;
        ConfigAccess config = AppState.getConfig();
        Logger logSink = AppGlobals.getLogSink();
        logSink.info(new StringBuilder("(AUDIO) Smart mode ").append(smartModeEnabled ? "on" : "off").toString());
        controller.scheduleAudioUpdate();
    }

    /**
     * Ignored while a Bluetooth headset is still busy. Otherwise Bluetooth is turned off, the
     * speaker is chosen unless a wired headset is present, and that route is applied.
     */
    public static void onHeadsetDisconnected(AudioRouteController controller) {
        if (!controller.isBluetoothConnected()) {
            controller.bluetoothOn = false;
            if (!controller.isWiredHeadsetConnected()) {
                controller.defaultSpeaker = true;
            }

            controller.applySpeakerState(controller.defaultSpeaker, false);
        }
    }

    /**
     * Takes one device lock and tries both the immediate path and the focus path. The callback is
     * dispatched here only when neither of them kept it.
     */
    public static void acquireDeviceLock(AudioRouteController controller, Runnable callback) {
        ++controller.deviceCount;
        boolean routedNow = controller.tryApplyPending(callback);
        boolean stateApplied = controller.updateAudioState(callback);
        if (!routedNow && !stateApplied) {
            TaskDispatcher.dispatch(callback, null);
        }

    }

    /**
     * Focus locks request focus in either mode, because shouldDuck in updateAudioState counts
     * focusCount regardless of audioMode.
     */
    public static void acquireFocusLock(AudioRouteController controller) {
        ++controller.focusCount;
        controller.updateAudioState((Runnable)null);
    }

    public static void runAudioUpdate(AudioRouteController controller, Runnable callback) {
        controller.updateAudioState(callback);
    }

    /**
     * Turns on the Bluetooth route only when a headset is busy, keeping the current speaker
     * default.
     */
    public static void onHeadsetAvailable(AudioRouteController controller) {
        if (controller.isBluetoothConnected()) {
            controller.applySpeakerState(controller.defaultSpeaker, true);
        }
    }

    public static void updateAudioStateNow(AudioRouteController controller) {
        controller.updateAudioState((Runnable)null);
    }

    /**
     * Clearing the type makes the next updateAudioState request focus again, because the new type
     * will differ from 0.
     */
    static void resetFocusType(AudioRouteController controller) {
        controller.focusType = 0;
    }

    /**
     * The focus dispatcher of a controller: a transient focus loss is posted back to it
     * (TaskRunnable kind 0 reads outer).
     */
    abstract static class FocusListener extends com.seldezo.ui.AudioFocusDispatcher {
        final AudioRouteController outer;

        FocusListener(AudioRouteController outer) {
            this.outer = outer;
        }
    }

    /**
     * Maps the stored setting value to a mode: 1 is ON, 2 is OFF, and any other value, including
     * 0, is AUTO. It does nothing before btController exists.
     */
    private void applyLegacyMode() {
        if (this.btController != null) {
            int value = ((Integer)this.settings.legacyBtEntry().getValue()).intValue();
            var mode = switch (value) {
                case 1 -> BleConnection.Mode.ON;
                case 2 -> BleConnection.Mode.OFF;
                default -> BleConnection.Mode.AUTO;
            };
            ConfigAccess config = AppState.getConfig();
            Logger logSink = AppGlobals.getLogSink();
            StringBuilder builder = new StringBuilder("(AUDIO) Bluetooth legacy mode: ");
            int modeOrdinal = mode.ordinal();
            // The log name is chosen by ordinal (0 auto, 1 on, 2 off), so it relies on the
            // declaration order of BleConnection.Mode.
            String modeName = switch (modeOrdinal) {
                case 0 -> "auto";
                case 1 -> "on";
                case 2 -> "off";
                default -> "unknown";
            };
            logSink.info(builder.append(modeName).toString());
            this.btController.setMode(mode);
        }
    }

    /**
     * Listeners are notified first. In any mode other than IMMEDIATE the callback is dispatched at
     * once; in IMMEDIATE a task carrying the callback is posted to the UI runner.
     */
    private void switchAudioRoute(Runnable callback) {
        this.notifyAudioChanged();
        if (this.audioMode != ContentLoadMode.IMMEDIATE) {
            TaskDispatcher.dispatch(callback, null);
        } else {
            AppState.getUiRunner().post(new ServiceTask2(this, callback, 1));
        }
    }

    /**
     * Stores the wanted speaker and Bluetooth state, then applies it or only notifies. Example:
     * applySpeakerState(false, true) in immediate mode outside a call sets speakerActive, clears
     * btPending, logs "Speaker off, bluetooth on" and switches the route.
     */
    private void applySpeakerState(boolean speaker, boolean bluetooth) {
        this.bluetoothOn = bluetooth;
        this.speakerOn = speaker;
        if (!this.inCall && this.audioMode != ContentLoadMode.ONDEMAND) {
            this.speakerActive = true;
            this.btPending = false;
            ConfigAccess config = AppState.getConfig();
            Logger logSink = AppGlobals.getLogSink();
            logSink.info(new StringBuilder("(AUDIO) Speaker ")
                    .append(speaker ? "on" : "off")
                    .append(", bluetooth ").append(bluetooth ? "on" : "off").toString());
            this.switchAudioRoute(null);
        } else {
            // During a call or in on-demand mode nothing is switched here. modeApplied is cleared
            // so the immediate path starts fresh, and on-demand routing is left to
            // updateAudioState.
            this.modeApplied = false;
            this.notifyAudioChanged();
        }

        // Any open messaging session is closed after every route change.
        CallManager messaging = AppState.getMessaging();
        if (messaging != null) {
            messaging.close();
        }
    }

    /**
     * Starts the immediate-mode route the first time a reference or lock appears. It returns true
     * only when a non-null callback was handed to switchAudioRoute.
     */
    private boolean tryApplyPending(Runnable callback) {
        if (!this.inCall && this.audioMode != ContentLoadMode.ONDEMAND && !this.modeApplied && (this.bluetoothRefCount > 0 || this.micRefCount > 0 || this.deviceCount > 0)) {
            this.switchAudioRoute(callback);
            return callback != null;
        }

        return false;
    }

    /**
     * Decides whether this controller should hold audio focus and an SCO route, and moves the
     * route when that changes. Returns true only when the callback has been handed to a connect or
     * disconnect wait or a delayed retry, and will run later, or when the early exit below has
     * dispatched it itself. On false the caller still owns the callback.
     */
    private boolean updateAudioState(Runnable callback) {
        // Local copies of enum constants used in several comparisons below.
        BleConnection.State disconnectedState = BleConnection.State.DISCONNECTED;
        ContentLoadMode onDemandMode = ContentLoadMode.ONDEMAND;
        // Returning true here tells the caller that the callback has already been dispatched, so
        // it must not dispatch it again.
        if (this.inCall || this.btController == null || this.audioManager == null) {
            TaskDispatcher.dispatch(callback, null);
            return true;
        }

        boolean shouldHoldFocus = false;
        // Focus and on-demand routing are wanted only in on-demand mode with a device or focus
        // lock, and only for a mic reference or a Bluetooth reference with a connected link.
        // Example: deviceCount 1, micRefCount 0, bluetoothRefCount 1 and not connected gives
        // false.
        synchronized(this) {
            if (this.audioMode == onDemandMode && (this.deviceCount > 0 || this.focusCount > 0)) {
                shouldHoldFocus = this.micRefCount > 0 || (this.bluetoothRefCount > 0 && this.btController.isConnected());
            }
        }

        boolean stateChangeNeeded = shouldHoldFocus != this.focusRequested;
        // When already holding focus, a change is still needed if the effective Bluetooth state
        // or, without Bluetooth, the speaker differs from what was applied. Example:
        // lastBluetoothOn true, legacyPending false and bluetoothOn false gives true != false, so
        // the route is moved.
        if (!stateChangeNeeded && shouldHoldFocus) {
            stateChangeNeeded = (this.lastBluetoothOn && !this.legacyPending) != this.bluetoothOn || !this.bluetoothOn && this.lastSpeakerOn != this.speakerOn;
        }

        boolean callbackRegistered = false;
        if (stateChangeNeeded) {
            // While a release's SCO disconnect is still pending, an acquire is retried every 100
            // ms, up to 10 times (about one second). After that it goes ahead anyway, and the
            // callback travels with the retry task.
            if (shouldHoldFocus && this.legacyPending && this.focusRetries < 10) {
                ++this.focusRetries;
                AppState.getUiRunner().postDelayed(new QuadCallTask(this, callback, 1), 100);
                return true;
            }

            this.focusRetries = 0;
            BleConnection.State scoState = this.btController.getState();
            // On the first acquire, the previous SCO and speakerphone state is captured so the
            // release can restore it. If reading the speakerphone throws, it is assumed on, but a
            // plugged wired headset forces false.
            if (shouldHoldFocus && !this.focusRequested) {

                // An UNKNOWN SCO state counts as not connected.
                if (scoState != BleConnection.State.UNKNOWN) {
                    if (!this.scoPending && !this.legacyPending) {
                        this.scoConnected = scoState != disconnectedState;
                    }
                } else {
                    this.scoConnected = false;
                }

                AudioManager audio = this.audioManager;
                boolean speakerphone;
                if (audio == null) {
                    speakerphone = false;
                } else {
                    speakerphone = true;
                    try {
                        speakerphone = audio.isSpeakerphoneOn();
                    } catch (Throwable error) {
                        // keep assuming the speakerphone is on
                    }
                }

                this.speakerphoneOn = speakerphone && !this.isWiredHeadsetConnected();
            }

            boolean useBluetooth;
            boolean speakerOn;
            // Releasing never uses Bluetooth. The speaker returns to the snapshot taken at the
            // acquire.
            if (!shouldHoldFocus) {
                speakerOn = this.speakerphoneOn;
                ConfigAccess config = AppState.getConfig();
                Logger logSink = AppGlobals.getLogSink();
                logSink.warn(new StringBuilder("(AUDIO) Reverting to bt = ")
                        .append(this.scoConnected)
                        .append(", spk = ")
                        .append(this.speakerphoneOn)
                        .toString());
                useBluetooth = false;
            } else {
                // The applied values are recorded so the next call can compare against them.
                useBluetooth = this.bluetoothOn;
                this.lastBluetoothOn = useBluetooth;
                speakerOn = this.speakerOn;
                this.lastSpeakerOn = speakerOn;
                ConfigAccess config = AppState.getConfig();
                Logger logSink = AppGlobals.getLogSink();
                logSink.warn(new StringBuilder("(AUDIO) Switching to bt = ")
                        .append(this.lastBluetoothOn)
                        .append(", spk = ")
                        .append(this.lastSpeakerOn)
                        .toString());
            }

            this.focusRequested = shouldHoldFocus;
            // An already connected SCO with no disconnect pending needs no wait, and the callback
            // stays with the caller. Otherwise a holder's callback waits for the connect and
            // scoPending is set. start() is called in both cases.
            if (useBluetooth) {
                if (scoState == BleConnection.State.CONNECTED && !this.legacyPending) {
                    callbackRegistered = false;
                } else {
                    callbackRegistered = shouldHoldFocus && callback != null;
                    if (shouldHoldFocus) {
                        this.addConnectCallback(callback);
                        this.scoPending = true;
                    }
                }

                this.btController.start();
            } else {
                // Releasing while SCO is not yet disconnected makes the callback wait for
                // DISCONNECTED. legacyPending then defers acquires until that arrives.
                if (!shouldHoldFocus && scoState != disconnectedState) {
                    callbackRegistered = callback != null;
                    this.addDisconnectCallback(callback);
                    this.legacyPending = true;
                } else {
                    callbackRegistered = false;
                }

                this.scoPending = false;
                this.btController.stop();
            }

            // Without Bluetooth the speakerphone follows the wanted speaker state, but it stays
            // off while a wired headset is plugged in.
            if (!useBluetooth) {
                boolean deferredRoute = speakerOn && !this.isWiredHeadsetConnected();
                this.setSpeakerphone(deferredRoute);
            }
        } else if (shouldHoldFocus && this.scoPending) {
            this.addConnectCallback(callback);
            callbackRegistered = callback != null;
        } else if (!shouldHoldFocus && this.legacyPending) {
            this.addDisconnectCallback(callback);
            callbackRegistered = callback != null;
        }

        // Operator precedence makes this (on-demand and device lock) or any focus lock. Focus
        // locks therefore request focus in immediate mode too.
        boolean shouldDuck = this.audioMode == onDemandMode && this.deviceCount > 0 || this.focusCount > 0;
        if (shouldDuck) {
            // Type 2 (transient gain) is used when a microphone is in use, and type 3 (transient,
            // may duck) otherwise. A request is made only when the wanted type differs from the
            // one held.
            int focusType = this.micRefCount > 0 ? 2 : 3;
            if (focusType != this.focusType) {
                if (this.focusListener == null) {
                    // The listener is created once and reused, so the same instance can later be
                    // passed to abandonAudioFocus.
                    this.focusListener = new FocusListener(this) {
                        @Override
                        public final void onFocusChanged(int focusChange) {
                            // -2 and -3 are the transient loss and can-duck loss codes. Permanent
                            // loss and gains are ignored.
                            if (focusChange == -3 || focusChange == -2) {
                                AppState.getUiRunner().post(new TaskRunnable(this, 0));
                            }

                        }
                    };
                }

                AudioManager.OnAudioFocusChangeListener listener = this.focusListener.getFocusListener();
                int streamType = this.getFocusStreamType();
                AudioManager audio = this.audioManager;
                // -1 marks "no answer" (no manager, or an exception). 1 is
                // AUDIOFOCUS_REQUEST_GRANTED, and any other result is logged as refused.
                int requestResult = -1;
                if (audio == null) {
                    ConfigAccess config = AppState.getConfig();
                    Logger logSink = AppGlobals.getLogSink();
                    logSink.info("(AUDIO) Failed to request audio focus (no audio manager)");
                } else {
                    try {
                        requestResult = audio.requestAudioFocus(listener, streamType, focusType);
                    } catch (Throwable error) {
                        ConfigAccess config = AppState.getConfig();
                        Logger logSink = AppGlobals.getLogSink();
                        logSink.error("(AUDIO) Failed to request audio focus", error);
                        requestResult = -1;
                    }
                }

                // The type is stored only when focus is granted, so a refused request is tried
                // again on the next call.
                if (requestResult == 1) {
                    this.focusType = focusType;
                    ConfigAccess config = AppState.getConfig();
                    Logger logSink = AppGlobals.getLogSink();
                    StringBuilder builder = new StringBuilder("(AUDIO) Acquired ");
                    String focusMode = focusType == 3 ? "ducking" : "full";
                    logSink.warn(builder.append(focusMode).append(" audio focus").toString());
                } else if (requestResult != -1) {
                    ConfigAccess config = AppState.getConfig();
                    Logger logSink = AppGlobals.getLogSink();
                    logSink.info("(AUDIO) Failed to acquire audio focus (" + requestResult + ")");
                }
            }
        } else if (this.focusType != 0) {
            // The type is cleared before the abandon call, so a failed abandon is not retried
            // later.
            this.focusType = 0;
            AudioManager.OnAudioFocusChangeListener listener = this.focusListener.getFocusListener();
            AudioManager audio = this.audioManager;
            int abandonResult = -1;
            if (audio == null) {
                ConfigAccess config = AppState.getConfig();
                Logger logSink = AppGlobals.getLogSink();
                logSink.info("(AUDIO) Failed to abandon audio focus (no audio manager)");
            } else {
                try {
                    abandonResult = audio.abandonAudioFocus(listener);
                } catch (Throwable error) {
                    ConfigAccess config = AppState.getConfig();
                    Logger logSink = AppGlobals.getLogSink();
                    logSink.error("(AUDIO) Failed to abandon audio focus", error);
                    abandonResult = -1;
                }
            }

            if (abandonResult == 1) {
                ConfigAccess config = AppState.getConfig();
                Logger logSink = AppGlobals.getLogSink();
                logSink.warn("(AUDIO) Released audio focus");
            } else if (abandonResult != -1) {
                ConfigAccess config = AppState.getConfig();
                Logger logSink = AppGlobals.getLogSink();
                logSink.info("(AUDIO) Failed to release audio focus (" + abandonResult + ")");
            }
        }

        // A queued mode switch happens only with no device or focus lock held. Example: smart mode
        // turned on with deviceCount 1 waits until the last release brings both counts to 0.
        if (this.deviceCount == 0 && this.focusCount == 0 && this.audioMode != this.nextAudioMode) {
            this.audioMode = this.nextAudioMode;
            // Entering on-demand mode drops SCO and uses the speakerphone unless a wired headset
            // is plugged in.
            if (this.audioMode == onDemandMode) {
                this.scoConnected = false;
                this.speakerphoneOn = !this.isWiredHeadsetConnected();
                this.btController.stop();
                this.setSpeakerphone(this.speakerphoneOn);
            } else {
                // Entering immediate mode applies speaker on and Bluetooth off through
                // applySpeakerState.
                this.applySpeakerState(true, false);
            }
        }

        return callbackRegistered;
    }

    /**
     * Keeps one policy per mode. A cached policy whose mode no longer matches audioMode is
     * released and replaced.
     */
    private HeadsetMonitor getAudioModeHandler() {
        HeadsetMonitor hsMode = this.currentMode;
        if (hsMode != null && hsMode.getMode() != this.audioMode) {
            hsMode.release();
            hsMode = null;
        }

        if (hsMode == null) {
            BluetoothAudioManager controller = this.btController;
            // Chosen by ordinal: 0 is immediate, 1 is on-demand, and any other value gets the
            // high-quality policy.
            hsMode = switch (this.audioMode.ordinal()) {
                case 0 -> new ImmediateRoutingPolicy(controller, this);
                case 1 -> new OnDemandRoutingPolicy(controller, this);
                default -> new HqRoutingPolicy(controller, this);
            };
        }

        this.currentMode = hsMode;
        return hsMode;
    }

    /**
     * A null callback is ignored. Otherwise a 1500 ms "sco timeout" timer is scheduled for the
     * map, and its handle becomes the key that runPendingCallbacks later passes to isComplete.
     */
    private void scheduleCallback(Map<Long, Runnable> callbacks, Runnable callback) {
        if (callback != null) {
            synchronized(callbacks) {
                Long timerHandle = TimerManager.getInstance()
                        .scheduleDelayed(1500L, 0L, new ScoTimeoutListener(callbacks), "sco timeout");
                callbacks.put(timerHandle, callback);
            }
        }
    }

    private void addConnectCallback(Runnable callback) {
        this.scheduleCallback(this.connectCallbacks, callback);
    }

    private void addDisconnectCallback(Runnable callback) {
        this.scheduleCallback(this.disconnectCallbacks, callback);
    }

    /**
     * First asks the Bluetooth button connection to reconnect when a client exists and PTT buttons
     * are active. Then, if the SPP manager exists, it re-registers the locked set or resyncs from
     * the button list.
     */
    private void refreshDevices() {
        SessionManager client = AppState.getClient();
        if (client != null && AppState.getPttButtons().isActive()) {
            BluetoothController connection = AppState.getConnection();
            if (connection != null) {
                connection.reconnect();
            }
        }

        if (this.audioDevices != null) {
            if (this.devicesLocked) {
                this.lockDevices();
            } else {
                this.syncDevices();
            }
        }
    }

    private void notifyAudioChanged() {
        SeldezoBaseApplication.getInstance().refreshAudio();
    }

    /**
     * getStreamName reports 0 as "phone call". Example: Bluetooth on, API 23, not the listed
     * device model gives 7, while Bluetooth off on any device gives 0.
     */
    @SuppressLint({"InlinedApi"})
    public final int getMusicStreamType() {
        if (!this.bluetoothOn) {
            return 0;
        } else if (StringUtils.indexOfIgnoreCase(app.core.DeviceInfo.getManufacturer(), "asus") >= 0 && StringUtils.indexOfIgnoreCase(app.core.DeviceInfo.getModel(), "P001") >= 0) {
            return 0;
        } else {
            // Both API branches give 7, so only releases below API 21 fall back to 0.
            return this.sdkVersion >= 24 ? 7 : (this.sdkVersion >= 21 ? 7 : 0);
        }
    }

    /**
     * A missing manager or an exception is logged, and the speaker state is left unchanged.
     */
    public final void setSpeakerphone(boolean enable) {
        AudioManager audioManager = this.audioManager;
        if (audioManager == null) {
            ConfigAccess config = AppState.getConfig();
            Logger logSink = AppGlobals.getLogSink();
            logSink.info("(AUDIO) Failed to set the speakerphone on (no audio manager)");
        } else {
            try {
                audioManager.setSpeakerphoneOn(enable);
            } catch (Throwable error) {
                ConfigAccess config = AppState.getConfig();
                Logger logSink = AppGlobals.getLogSink();
                logSink.error("(AUDIO) Failed to set the speakerphone on", error);
            }

        }
    }

    public final String getBluetoothDeviceName() {
        BluetoothAudioManager btManager = this.btController;
        if (btManager == null) {
            return null;
        }
        return btManager.getDeviceName();
    }

    /**
     * A missing manager or an exception counts as no wired headset.
     */
    @Override
    public boolean isWiredHeadsetConnected() {
        AudioManager audioManager = this.audioManager;
        if (audioManager == null) {
            return false;
        } else {
            try {
                return audioManager.isWiredHeadsetOn();
            } catch (Throwable error) {
                return false;
            }
        }
    }

    /**
     * Both route requests run the lock change on the UI runner, so the counters are changed from
     * that thread.
     */
    @Override
    public final void acquireRoute(Runnable callback) {
        AppState.getUiRunner().postDelayed(() -> acquireDeviceLock(this, callback), 0);
    }

    @Override
    public final void releaseRoute(Runnable callback) {
        AppState.getUiRunner().post(() -> releaseDeviceLock(this, callback));
    }

    /**
     * The UiTask is created once and reused, so repeated calls post the same instance.
     */
    @Override
    @SuppressLint("InlinedApi")
    public final void requestFocus() {
        UiTask refreshTask = this.refreshTask;
        if (refreshTask == null) {
            refreshTask = new UiTask(this, 0);
            this.refreshTask = refreshTask;
        }

        AppState.getUiRunner().post(refreshTask);
    }

    /**
     * Names the stream values returned by getCallStreamType and getMusicStreamType: 0 is phone
     * call, 6 is bluetooth, and anything else, such as 3, is music.
     */
    @Override
    public final String getStreamName(int streamType) {
        String name;
        switch (streamType) {
            case 0 -> name = "phone call";
            case 6 -> name = "bluetooth";
            default -> name = "music";
        }

        return name;
    }

    /**
     * On enable, a follow-up is delayed 2 s when the SPP manager is still missing or wanted
     * Bluetooth is off; otherwise the device refresh is posted at once. On disable, the route
     * falls back to the default speaker without Bluetooth.
     */
    @Override
    public final void onEnabledChanged(boolean enabled) {
        if (enabled && (this.audioDevices == null || !this.bluetoothOn && this.bluetoothWanted)) {
            AppState.getUiRunner().postDelayed(new DispatchRunnable2(this, 1), 2000);
        } else {
            AppState.getUiRunner().postDelayed(() -> {
                if (enabled) {
                    this.refreshDevices();
                }
            }, 0);
        }

        if (!enabled) {
            this.bluetoothOn = false;
            this.speakerOn = this.defaultSpeaker;
            this.switchAudioRoute((Runnable)null);
            CallManager messaging = AppState.getMessaging();
            if (messaging != null) {
                messaging.close();
            }
        } else {
            this.notifyAudioChanged();
        }
    }

    /**
     * The result is forwarded to the SPP manager. A failed connect while the Bluetooth route is on
     * also posts a follow-up task.
     */
    @Override
    public final void onConnected(boolean success, @Nullable String deviceName) {
        ConnectionManager manager = this.audioDevices;
        if (manager != null) {
            manager.onDeviceConnected(success, deviceName);
        }

        if (!success && this.bluetoothOn) {
            AppState.getUiRunner().post(new DispatchRunnable3(this, 1));
        }

        this.notifyAudioChanged();
    }

    @Override
    public final void onError() {
        this.notifyAudioChanged();
    }

    /**
     * Forwards the disconnect reason to the SPP manager, if one exists.
     */
    @Override
    public final void onDisconnected(boolean error, @Nullable String message) {
        ConnectionManager manager = this.audioDevices;
        if (manager != null) {
            manager.notifyError(error, message);
        }
    }

    /**
     * A paired SPP button's link opened: the headset is checked again, as on a reconnect request.
     */
    @Override
    public final void onOpened() {
        this.onReconnectRequested();
    }

    /**
     * A paired SPP button's link closed: handled as a Bluetooth state change.
     */
    @Override
    public final void onClosed() {
        this.onBluetoothStateChanged();
    }

    @Override
    @Nullable
    public final BleConnection getConnection() {
        return this.btController;
    }

    /**
     * No filter: every SPP button address counts as paired.
     */
    @Override
    @Nullable
    public final ConnectionManager.DeviceFilter getDeviceFilter() {
        return null;
    }

    /**
     * This session never asks for a fast reconnect.
     */
    @Override
    public final boolean hasFastReconnect() {
        return false;
    }

    /**
     * The timeout is answered by a task posted 1 s later, not inline.
     */
    @Override
    public final void onConnectTimeout() {
        AppState.getUiRunner().postDelayed(new SwitchTask(this, 1), 1000);
    }

    @Override
    public final void onSettingsPending() {
        AppState.getUiRunner().postDelayed(new DispatchTask(this, 2), 0);
    }

    /**
     * The 2 s delay gives the headset time to settle before checkBluetoothHeadset rechecks SCO.
     */
    @Override
    public final void onReconnectRequested() {
        AppState.getUiRunner().postDelayed(() -> checkBluetoothHeadset(this), 2000);
    }

    @Override
    public final BleConnection getBluetoothController() {
        return this.btController;
    }

    /**
     * Restarts a 3 s debounce for each Bluetooth change while the Bluetooth route is on.
     * onProgress receives the timer handle when it fires, and only the newest handle is acted on.
     */
    @Override
    public final void onBluetoothStateChanged() {
        // Any pending call state is dropped here, which lets routing resume.
        this.inCall = false;
        if (this.bluetoothOn) {
            this.btPending = true;
            // Outside on-demand mode, SCO is stopped at once. The debounced onProgress decides
            // later whether to bring it back.
            if (this.audioMode != ContentLoadMode.ONDEMAND) {
                BluetoothAudioManager btManager = this.btController;
                if (btManager != null) {
                    btManager.stop();
                }
            }

            synchronized(this.scoLock) {
                // A pending timer's handle is passed to isComplete before being replaced. The log
                // line is written only for the first change of a burst.
                if (this.scoLock.get() > 0L) {
                    TimerManager.getInstance().isComplete(this.scoLock.get());
                } else {
                    ConfigAccess config = AppState.getConfig();
                    Logger logSink = AppGlobals.getLogSink();
                    logSink.warn("(AUDIO) Bluetooth headset changed");
                }

                this.scoLock.set(TimerManager.getInstance().scheduleDelayed(3000L, 0L, this, "bluetooth state"));
            }
        }

    }

    /**
     * The argument is a timer handle: only the handle stored in scoLock is acted on, and it is
     * cleared so a later change starts a new debounce. tryApplyPending runs first whatever the
     * handle.
     */
    @Override
    public final void onProgress(long delay) {
        this.tryApplyPending((Runnable)null);
        synchronized(this.scoLock) {
            if (this.scoLock.get() != delay) {
                return;
            }

            this.scoLock.set(0L);
        }

        // Bluetooth off: listeners are only told. Still pending: the Bluetooth route is forced
        // back on and reevaluated. Otherwise the headset is rechecked on a TimerManager operation.
        if (!this.bluetoothOn) {
            this.notifyAudioChanged();
        } else if (this.btPending) {
            this.applySpeakerState(false, true);
            this.scheduleAudioUpdate();
        } else {
            TimerManager.getInstance().runOperation(() -> {
                checkBluetoothHeadset(this);
            }, "check audio device");
        }

    }

    @Override
    public final void onComplete(long delay) {
        SyncNotifier.notifyChanged(this, delay);
    }

    /**
     * Clearing btPending stops a debounce that is still running from forcing the Bluetooth route
     * back on during the call.
     */
    @Override
    public final void onCallStarted() {
        this.inCall = true;
        if (this.bluetoothOn) {
            this.btPending = false;
        }

    }

    /**
     * A busy Bluetooth manager is what counts as a connected headset here.
     */
    @Override
    public final boolean isBluetoothConnected() {
        BluetoothAudioManager btManager = this.btController;
        return btManager != null && btManager.isBusy();
    }

    /**
     * Enabling or disabling Bluetooth also clears any wearable selection. The settings are written
     * only when the preference changes or a wearable was selected, and the route is applied in
     * every case.
     */
    public final void setBluetoothEnabled(boolean value) {
        boolean toggled = this.bluetoothWanted != value;
        synchronized(this.devices) {
            this.selectedDevice = null;
            // Example: wanted was false, value true, no wearable stored, so toggled is true and
            // both settings are written.
            toggled = toggled | !ImageUtils.isEmpty(this.wearableId);
            this.wearableId = null;
        }

        this.bluetoothWanted = value;
        if (toggled) {
            this.settings.userWantsBluetoothEntry().setValue(this.bluetoothWanted);
            this.settings.userWantsWearableEntry().setValue((String)null);
        }

        this.applySpeakerState(this.defaultSpeaker, value);
    }

    /**
     * Chooses the non-Bluetooth default (true for speaker), clears Bluetooth and wearable choices,
     * and applies that route.
     */
    public final void setDefaultRoute(boolean speaker) {
        boolean previousWanted = this.bluetoothWanted;
        boolean modeChanged;
        synchronized(this.devices) {
            this.selectedDevice = null;
            // Settings are rewritten only if Bluetooth was wanted or a wearable was stored.
            // Example: wanted false with no wearable skips both writes.
            modeChanged = previousWanted | !ImageUtils.isEmpty(this.wearableId);
            this.wearableId = null;
        }

        this.defaultSpeaker = speaker;
        this.bluetoothWanted = false;
        if (modeChanged) {
            this.settings.userWantsBluetoothEntry().setValue(Boolean.FALSE);
            this.settings.userWantsWearableEntry().setValue((String)null);
        }

        this.applySpeakerState(speaker, false);
    }

    /**
     * getStreamName calls 6 "bluetooth" and 3 "music".
     */
    @Override
    public final int getCallStreamType() {
        if (this.bluetoothOn) {
            // Example: Bluetooth on, on-demand mode, no mic reference and no connected headset
            // gives 3; a busy and connected headset raises it to 6.
            boolean needsTone = this.audioMode != ContentLoadMode.ONDEMAND || this.micRefCount != 0;
            BluetoothAudioManager btController = this.btController;
            if (btController != null && btController.isBusy() && this.btController.isConnected()) {
                needsTone = true;
            }

            return needsTone ? 6 : 3;
        } else {
            // Without Bluetooth, the speaker default gives 3 and the earpiece default gives 0.
            return this.defaultSpeaker ? 3 : 0;
        }
    }

    /**
     * Same conditions as getCallStreamType, but the Bluetooth case gives 0 instead of 6, because
     * it is the stream passed to requestAudioFocus in updateAudioState.
     */
    public final int getFocusStreamType() {
        if (this.bluetoothOn) {
            return this.audioMode != ContentLoadMode.ONDEMAND || this.micRefCount != 0 || this.btController != null && this.btController.isConnected() ? 0 : 3;
        } else {
            return this.defaultSpeaker ? 3 : 0;
        }
    }

    /**
     * Priority order: a selected wearable, then an active Bluetooth headset, then the earpiece on
     * devices with telephony when the speaker is not the default, then the speaker.
     */
    @Override
    public final MediaSink.Route getAudioRoute() {
        if (this.selectedDevice != null) {
            return MediaSink.Route.WEARABLE;
        }
        if (this.isBluetoothConnected() && this.bluetoothOn) {
            return MediaSink.Route.BLUETOOTH;
        }
        if (DeviceInfo2.hasTelephony() && !this.defaultSpeaker) {
            return MediaSink.Route.EARPIECE;
        }
        return MediaSink.Route.SPEAKER;
    }

    /**
     * Reports the flag set by applySpeakerState and cleared by applyAudioMode.
     */
    @Override
    public final boolean isChanging() {
        return this.speakerActive;
    }

    @Override
    public final AudioDevice getSelectedDevice() {
        return this.selectedDevice;
    }

    /**
     * The connection observer is subscribed once and resubscribed only after disposal. The setting
     * listeners forward smart-mode and legacy-mode changes. stop undoes these.
     */
    public final void bindLifecycle(@NonNull ConnectionState connection) {
        Disposable subscription = this.stateSubscription;
        if (subscription == null || subscription.isDisposed()) {
            this.stateSubscription = (Disposable)connection
                    .observeConnected()
                    .subscribe(new DispatchPredicate(this, 1));
        }

        this.smartModeSetting.addListener(() -> {
            onSmartModeChanged(this);
        });
        this.legacyModeSetting.addListener(() -> {
            this.applyLegacyMode();
        });
    }

    /**
     * Disposes the connection observer, resets the SPP manager and releases both setting entries.
     */
    public final void stop() {
        Disposable subscription = this.stateSubscription;
        if (subscription != null) {
            if (!subscription.isDisposed()) {
                this.stateSubscription.dispose();
                this.stateSubscription = null;
            }
        }

        ConnectionManager manager = this.audioDevices;
        if (manager != null) {
            manager.reset();
        }

        this.smartModeSetting.release();
        this.legacyModeSetting.release();
    }

    @Override
    public final void abandonFocus() {
        CallbackRunner task = this.pollTask;
        if (task == null) {
            task = new CallbackRunner(this);
            this.pollTask = task;
        }

        AppState.getUiRunner().post(task);
    }

    /**
     * True only when a client exists and the Bluetooth button connection is scanning.
     */
    public final boolean isWearableActive() {
        SessionManager client = AppState.getClient();
        if (client == null) {
            return false;
        } else {
            boolean result = false;
            BluetoothController connection = AppState.getConnection();
            if (connection != null && connection.isScanning()) {
                result = true;
            }

            return result;
        }
    }

    public final boolean isDevicesLocked() {
        return this.devicesLocked;
    }

    /**
     * Marks the device set as locked and registers each device address from getDevices(true) with
     * the SPP manager. Nothing happens before syncDevices has attached one.
     */
    @Override
    public final void lockDevices() {
        ConnectionManager manager = this.audioDevices;
        if (manager != null) {
            this.devicesLocked = true;
            DeviceInfo[] lockedDevices = this.getDevices(true);

            for (DeviceInfo device : lockedDevices) {
                manager.setDeviceName(device.getAddress());
            }
        }

    }

    /**
     * Attaches the SPP client on first use, then registers every PTT button that has a non-empty
     * id. Without a created service or a button list, the manager is reset unless the devices are
     * locked.
     */
    @Override
    public final void syncDevices() {
        ConnectionManager manager = this.audioDevices;
        if (manager == null) {
            ConnectionManager client = AppState.getSppClient();
            client.attach(this);
            // Another thread may have attached a manager meanwhile, so the first assignment wins
            // and manager is re-read from the field.
            synchronized(this) {
                if (this.audioDevices == null) {
                    this.audioDevices = client;
                }

                manager = this.audioDevices;
            }
        }

        // Without a client, the manager is attached but not filled.
        if (AppState.getClient() == null) {
            return;
        }

        List<ContactBase> buttons = AppState.getPttButtons().getButtons();
        if (Svc.isCreated() && buttons != null) {
            for (int i = 0; i < buttons.size(); ++i) {
                String id = buttons.get(i).getId();
                if (!ImageUtils.isEmpty(id)) {
                    manager.setDeviceName(id);
                }
            }
        } else if (!this.devicesLocked) {
            manager.reset();
        }

    }

    @Override
    public final int getDeviceCount() {
        return this.devices.size();
    }

    /**
     * Tells the manager about every known device whose address is not in the allowed list, then
     * clears the locked flag. It does nothing without a manager.
     */
    @Override
    public final void pruneDevices(List<String> allowedAddresses) {
        ConnectionManager manager = this.audioDevices;
        if (manager != null) {
            DeviceInfo[] knownDevices = this.getDevices(false);

            for (DeviceInfo device : knownDevices) {
                if (!allowedAddresses.contains(device.getAddress())) {
                    manager.setDeviceAddress(device.getAddress());
                }
            }

            this.devicesLocked = false;
        }

    }

    /**
     * Returns an empty array, never null, when no SPP manager exists yet.
     */
    @Override
    @NonNull
    public final DeviceInfo[] getDevices(boolean includeAddress) {
        ConnectionManager manager = this.audioDevices;
        return manager != null ? manager.getDevices(includeAddress) : new DeviceInfo[0];
    }

    /**
     * A null list is ignored. Copying under the devices lock gives the caller a consistent
     * snapshot.
     */
    public final void collectDevices(List<AudioDevice> out) {
        if (out != null) {
            synchronized(this.devices) {
                out.addAll(this.devices);
            }

        }
    }

    /**
     * indexOfSorted relies on the list being sorted by the same comparator.
     */
    @Override
    public final int getSelectedIndex() {
        synchronized(this.devices) {
            return ListUtils.indexOfSorted(AudioDevice.getComparator(), this.devices, this.selectedDevice);
        }
    }

    /**
     * An out-of-range index falls back to 0, and an empty list leaves the selection unchanged.
     * Example: three devices and index 5 selects the first device.
     */
    public final void selectDevice(int index) {
        synchronized(this.devices) {
            if (index < 0 || this.devices.size() <= index) {
                index = 0;
            }

            if (this.devices.size() > index) {
                this.setSelectedDevice((AudioDevice)this.devices.get(index));
            }

        }
    }

    /**
     * Resolves the argument to the list's own matching instance, and keeps wearableId equal to
     * that instance's address or null. Listeners are notified only when the selection object
     * changes, and the setting is written only when the address also changes.
     */
    public final void setSelectedDevice(AudioDevice device) {
        boolean idChanged;
        boolean selectChanged = false;
        String newId;
        synchronized(this.devices) {
            AudioDevice previous;
            if (device == null) {
                if (this.selectedDevice != null) {
                    this.selectedDevice = null;
                    selectChanged = true;
                }
            } else {
                // A device with no match in the list clears the selection instead of storing an
                // unknown object.
                AudioDevice matched = (AudioDevice)ListUtils.findSorted(AudioDevice.getComparator(), this.devices, device);
                if (matched != null) {
                    if (this.selectedDevice != matched) {
                        this.selectedDevice = matched;
                        selectChanged = true;
                    }
                } else if (this.selectedDevice != null) {
                    this.selectedDevice = null;
                    selectChanged = true;
                }
            }

            previous = this.selectedDevice;
            String currentId = this.wearableId;
            // Example: stored id null and a newly matched device gives a nonzero comparison, so
            // the new address is persisted after the lock is released.
            idChanged = StringUtils.compareText(currentId, previous != null ? previous.getAddress() : null) != 0;
            previous = this.selectedDevice;
            newId = previous != null ? previous.getAddress() : null;
            this.wearableId = newId;
        }

        if (selectChanged) {
            this.notifyAudioChanged();
            if (idChanged) {
                this.settings.userWantsWearableEntry().setValue(newId);
            }
        }

    }

    /**
     * Starts or stops the SCO timer created in the constructor. It does nothing if the timer is
     * absent.
     */
    public final void setScoActive(boolean active) {
        synchronized(this) {
            MediaButtonController timer = this.scoTimer;
            if (timer == null) {
                return;
            }

            if (active) {
                timer.start();
            } else {
                timer.stop();
            }
        }
    }

    public final void cancelScoTimer() {
        synchronized(this) {
            MediaButtonController timer = this.scoTimer;
            if (timer == null) {
                return;
            }

            timer.restart();
        }
    }

    /**
     * Adding a Bluetooth or mic reference may start the immediate-mode route right away through
     * tryApplyPending.
     */
    @Override
    public final void acquireBluetoothRef() {
        synchronized(this) {
            ++this.bluetoothRefCount;
            this.tryApplyPending((Runnable)null);
        }
    }

    /**
     * Releasing a Bluetooth reference does not trigger a reevaluation here.
     */
    @Override
    public final void releaseBluetoothRef() {
        synchronized(this) {
            --this.bluetoothRefCount;
        }
    }

    @Override
    public final void acquireMicRef() {
        synchronized(this) {
            ++this.micRefCount;
            this.tryApplyPending((Runnable)null);
        }
    }

    /**
     * Releasing a mic reference posts a reevaluation, since the focus type or routing may change.
     */
    @Override
    public final void releaseMicRef() {
        synchronized(this) {
            --this.micRefCount;
            this.scheduleAudioUpdate();
        }
    }

    /**
     * Asks the Bluetooth manager to connect, if one exists.
     */
    public final void resetMode() {
        BluetoothAudioManager btManager = this.btController;
        if (btManager != null) {
            btManager.connect();
        }

    }

    /**
     * Handles each SCO transition: logs it, passes it to the mode policy, and releases callbacks
     * that were waiting. A report that repeats the previous state is ignored.
     */
    @Override
    public final void onStateChanged(@Nullable String address, @NonNull BleConnection.State state, @NonNull BleConnection.State previousState) {
        BleConnection.State disconnectedState = BleConnection.State.DISCONNECTED;
        if (previousState == state) {
            return;
        }

        ConfigAccess config = AppState.getConfig();
        Logger logSink = AppGlobals.getLogSink();
        StringBuilder builder = new StringBuilder("(AUDIO) SCO ");
        int stateOrdinal = state.ordinal();
        // The log name is chosen by ordinal: 1 connecting, 2 connected, 3 disconnected, anything
        // else unknown.
        String stateName = switch (stateOrdinal) {
            case 1 -> "connecting";
            case 2 -> "connected";
            case 3 -> "disconnected";
            default -> "unknown";
        };
        logSink.info(builder.append(stateName).toString());

        HeadsetMonitor hsMode = this.getAudioModeHandler();
        hsMode.onStateChanged(state, previousState);
        // The first known state seeds scoConnected.
        if (previousState == BleConnection.State.UNKNOWN) {
            this.scoConnected = state != disconnectedState;
        }

        BleConnection.State connectingState = BleConnection.State.CONNECTING;
        // Leaving CONNECTING releases connect waiters whether the link ended up connected or
        // disconnected.
        if (state != connectingState) {
            if (previousState == connectingState) {
                this.runPendingCallbacks(this.connectCallbacks);
            }

            if (state == disconnectedState) {
                CallManager messaging = AppState.getMessaging();
                // A recording message ends when a connected headset drops while the Bluetooth
                // route is on.
                if (messaging != null && previousState == BleConnection.State.CONNECTED && this.bluetoothOn && messaging.getActiveMessage() != null) {
                    AppGlobals.getLogSink().warn("Message end (bluetooth audio recording device disconnected)");
                    messaging.endMessage();
                }

                // On-demand mode clears legacyPending so that deferred acquires in
                // updateAudioState can proceed.
                if (this.audioMode == ContentLoadMode.ONDEMAND) {
                    if (this.legacyPending) {
                        this.legacyPending = false;
                    }
                } else if (!this.inCall && this.bluetoothOn && this.btController != null) {
                    // Immediate mode clears modeApplied so that applyAudioMode starts SCO again on
                    // the next request.
                    this.modeApplied = false;
                    AppGlobals.getLogSink().info("(AUDIO) SCO inactive");
                }

                this.runPendingCallbacks(this.disconnectCallbacks);
            }

            // Any settled state ends the pending start, so a later updateAudioState will not queue
            // callbacks on it.
            this.scoPending = false;
        }
    }
}
