package com.seldezo.ui;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.Settings;
import android.os.SystemClock;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.ibnux.banten.R;

import java.util.ArrayList;

import app.chat.SessionManager;
import app.contacts.model.Contact;
import app.core2.AppState;
import app.core2.ImageUtils;
import app.notification.ContactNotification;
import app.request.RecipientSet;
import app.ui.AppGlobals;
import app.ui.StatusObserver;
import events.Event;

/**
 * The app's foreground service: it keeps the process running with its status notification while
 * an account is signed in, and owns the receivers that watch storage, time, ringer, screen and
 * call state.
 */
public final class Svc extends Service {
    private static final int STATUS_NOTIFICATION_ID = 1;
    private static final String STATUS_CHANNEL_ID = "status";
    private static final int BATTERY_NOTIFICATION_ID = 2;
    private static final int OVERLAY_NOTIFICATION_ID = 3;
    /**
     * Values that the service's callbacks read; no state or flags are passed by them.
     */
    public static final int DEFAULT_STATE = 0;

    @Nullable
    private static Svc instance;
    private static boolean running;
    private static boolean initializing;
    private static boolean inCall;

    /**
     * Commands that arrived while the service was still starting up.
     */
    private ArrayList<Intent> pendingCommands;
    private long startTime;
    private boolean storageAvailable;
    /**
     * Set once the user opened the settings from a warning; that warning is not shown again.
     */
    private boolean batteryWarningCleared;
    private boolean overlayWarningCleared;

    private final SdCardReceiver sdCardReceiver = new SdCardReceiver(this);
    private final SvcEventReceiver eventReceiver = new SvcEventReceiver(this);
    private final ServiceStateReceiver stateReceiver = new ServiceStateReceiver(this);
    private final ScreenReceiver screenReceiver = new ScreenReceiver();
    // Shutdown reaches only receivers registered at run time (Android 8 and later).
    private final com.seldezo.platform.PowerOffReceiver powerOffReceiver = new com.seldezo.platform.PowerOffReceiver();
    private CallStateListener callStateListener;
    /**
     * The status notification: the user's status and counters, and the active contact.
     */
    private ContactNotification statusNotification;
    /**
     * The client's events (sign-in, status, counters, talk state, contacts) post the status
     * notification again and redraw the home screen widgets.
     */
    private final EventListener statusUpdater = new EventListener() {
        @Override
        public void showItem(@NonNull Event event) {
            statusNotification.update();
            WidgetManager widgets = WidgetManager.getInstance(Svc.this);
            if (event instanceof RecipientSet) {
                widgets.onAccountEvent(Svc.this, (RecipientSet) event);
            } else {
                widgets.refreshAll(Svc.this);
            }
        }

        // The client is ready (SeldezoBaseApplication.onSessionReady).
        @Override
        public void reload() {
            followClient();
        }
    };
    /**
     * The home screen widgets and the status notification follow the client's selected contact,
     * which the widgets with no contact of their own and the expanded notification show and talk to.
     */
    private final StatusObserver widgetUpdater = new StatusObserver() {
        @Override
        public void onStatusChanged(@Nullable Contact oldContact, @Nullable Contact newContact) {
            statusNotification.update();
            WidgetManager.getInstance(Svc.this).updateEmptyWidgets(Svc.this);
        }

        @Override
        public void onEventReceived(@NonNull Event event) {
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        initializing = true;
        startTime = SystemClock.elapsedRealtime();
        storageAvailable = ImageUtils.isExternalStorageAvailable();
        updateVoiceSession();
        SeldezoBaseApplication.getInstance().onItemAdded(statusUpdater);
        followClient();
        syncButtons();
        registerReceivers();
        initializing = false;
        ArrayList<Intent> commands = pendingCommands;
        pendingCommands = null;
        if (commands != null) {
            for (Intent command : commands) {
                handleCommandFromIntent(this, command);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        running = true;
        if (intent != null) {
            handleCommandFromIntent(this, intent);
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        unregisterReceivers();
        SeldezoBaseApplication.getInstance().onItemRemoved(statusUpdater);
        SessionManager client = AppState.getClient();
        if (client != null) {
            client.removeObserver(widgetUpdater);
        }
        running = false;
        instance = null;
        stopForeground(true);
        statusNotification.onRelease();
        super.onDestroy();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return new Binder();
    }

    private void followClient() {
        SessionManager client = AppState.getClient();
        if (client != null) {
            client.addObserver(widgetUpdater);
        }
    }

    /**
     * The saved SPP buttons connect while the service runs and the client is set up (the
     * audio routing's syncDevices); the client's start syncs them again. The BLE button manager
     * acts only once set to auto connect, and then connects the saved BLE buttons.
     */
    static void syncButtons() {
        app.media.MediaSink sink = app.chat.AppServices.getMediaSink();
        if (sink != null) {
            sink.syncDevices();
        }
        app.bluetooth.BluetoothController ble = AppState.getConnection();
        if (ble != null && isCreated()) {
            ble.setAutoConnect(true);
            ble.reconnect();
        }
        // The vendor headset connects through its SDK while a RennoTia button is saved.
        app.chat.BluetoothController headset = app.chat.AppServices.getCache();
        if (headset != null && isCreated()) {
            headset.startScanning();
        }
    }

    private void registerReceivers() {
        IntentFilter sd = new IntentFilter();
        sd.addAction(Intent.ACTION_MEDIA_MOUNTED);
        sd.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        sd.addAction(Intent.ACTION_MEDIA_REMOVED);
        sd.addAction(Intent.ACTION_MEDIA_EJECT);
        sd.addDataScheme("file");
        registerReceiver(sdCardReceiver, sd);

        IntentFilter events = new IntentFilter();
        events.addAction("android.media.RINGER_MODE_CHANGED");
        events.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        events.addAction(Intent.ACTION_TIME_CHANGED);
        events.addAction("android.app.action.INTERRUPTION_FILTER_CHANGED");
        registerReceiver(eventReceiver, events);

        registerReceiver(stateReceiver, new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED));

        IntentFilter screen = new IntentFilter();
        screen.addAction(Intent.ACTION_SCREEN_ON);
        screen.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(screenReceiver, screen);

        // Exported: the quick-boot power-off comes from the device maker's app, not the system.
        androidx.core.content.ContextCompat.registerReceiver(this, powerOffReceiver,
                com.seldezo.platform.PowerOffReceiver.Companion.createFilter(), androidx.core.content.ContextCompat.RECEIVER_EXPORTED);

        // Call state needs the phone permission; without it the service runs without call state.
        try {
            TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            callStateListener = new CallStateListener(this);
            telephony.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        } catch (Throwable t) {
            callStateListener = null;
            AppGlobals.getLogSink().warn("(SVC) Call state unavailable: " + t);
        }
    }

    private void unregisterReceivers() {
        unregisterReceiver(sdCardReceiver);
        unregisterReceiver(eventReceiver);
        unregisterReceiver(stateReceiver);
        unregisterReceiver(screenReceiver);
        unregisterReceiver(powerOffReceiver);
        if (callStateListener != null) {
            TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            telephony.listen(callStateListener, PhoneStateListener.LISTEN_NONE);
        }
    }

    private Notification buildStatusNotification() {
        if (statusNotification == null) {
            statusNotification = new ContactNotification(new NotificationActions(getApplicationContext()));
        }
        return statusNotification.createNotification();
    }

    /**
     * Commands are handed to the boot handler, which starts the sign-in for the start and power-on
     * actions.
     */
    static void handleCommandFromIntent(Svc service, Intent intent) {
        new BootHandler(service.getApplicationContext()).handleIntent(intent);
    }

    @Nullable
    public static Svc getInstance() {
        return instance;
    }

    public static boolean isCreated() {
        return instance != null;
    }

    public static boolean isRunning() {
        return running;
    }

    /**
     * True while the service is starting up; commands that arrive then wait in the queue.
     */
    public static boolean isInitialized() {
        return initializing;
    }

    public static boolean isInCall() {
        return inCall;
    }

    static void onCallStateChanged(Svc service, int state) {
        inCall = state != TelephonyManager.CALL_STATE_IDLE;
    }

    static ArrayList<Intent> getPendingCommands(Svc service) {
        return service.pendingCommands;
    }

    static void setPendingCommands(Svc service, ArrayList<Intent> commands) {
        service.pendingCommands = commands;
    }

    static long getStartTime(Svc service) {
        return service.startTime;
    }

    static void resetStartTime(Svc service) {
        service.startTime = 0L;
    }

    static boolean isStorageAvailable(Svc service) {
        return service.storageAvailable;
    }

    static void setStorageAvailable(Svc service, boolean available) {
        service.storageAvailable = available;
    }

    /**
     * Logs the ringer mode after a ringer or interruption-filter change; the mode itself is read
     * when needed (DeviceInfo2.isRingerNormal).
     */
    static void updateRingerModeFromStatic(Svc service) {
        AppGlobals.getLogSink().info("(SVC) Ringer mode changed, normal: " + app.core2.DeviceInfo2.isRingerNormal());
    }

    /**
     * Registers the media buttons again with the audio routing, which owns their session.
     */
    static void registerMediaButtons(Svc service) {
        if (app.chat.AppServices.getMediaSink() instanceof app.core2.AudioRouteController) {
            ((app.core2.AudioRouteController) app.chat.AppServices.getMediaSink()).cancelScoTimer();
        }
    }

    /**
     * Warns, with a notification that opens the battery settings through ProxyActivity, while the
     * system may stop the app in the background.
     */
    public void onBatteryOverlayChecked() {
        boolean optimized = false;
        if (Build.VERSION.SDK_INT >= 23) {
            PowerManager power = (PowerManager) getSystemService(Context.POWER_SERVICE);
            optimized = (power != null) && !power.isIgnoringBatteryOptimizations(getPackageName());
        }
        showWarning(BATTERY_NOTIFICATION_ID, optimized && !batteryWarningCleared, "com.seldezo.fromBatteryOptimizations",
                "options_battery_optimization_on", "options_battery_optimization_disable");
    }

    /**
     * Warns, with a notification that opens the overlay settings, while the app may not draw over
     * other apps.
     */
    public void onOverlayPermissionChanged() {
        boolean missing = (Build.VERSION.SDK_INT >= 23) && !Settings.canDrawOverlays(this);
        showWarning(OVERLAY_NOTIFICATION_ID, missing && !overlayWarningCleared, "com.seldezo.fromDrawOverlays",
                "options_draw_overlays_off", "options_draw_overlays_enable");
    }

    /**
     * Puts the service in the foreground, at its start and again when a location permission was
     * granted since, so that it applies to it (the location tracking runs in it).
     */
    public void updateVoiceSession() {
        if (Build.VERSION.SDK_INT < 29) {
            startForeground(STATUS_NOTIFICATION_ID, buildStatusNotification());
            return;
        }
        // The manifest's types: the voice it plays, and the microphone for talking and the location
        // for tracking once their permissions are granted (Android 14 refuses a type without them).
        int types = ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK;
        if (isGranted(android.Manifest.permission.RECORD_AUDIO)) {
            types |= ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
        }
        if (isGranted(android.Manifest.permission.ACCESS_FINE_LOCATION) || isGranted(android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
            types |= ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION;
        }
        startForeground(STATUS_NOTIFICATION_ID, buildStatusNotification(), types);
    }

    private boolean isGranted(String permission) {
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * A setting the service watches changed (DeferredActionCallback kind 0): its status
     * notification is built again.
     */
    static void onHeartbeat(Svc service) {
        service.updateVoiceSession();
    }

    public void clearBatteryWarning(boolean opened) {
        batteryWarningCleared = opened;
        cancelWarning(BATTERY_NOTIFICATION_ID);
    }

    public void clearOverlayWarning(boolean opened) {
        overlayWarningCleared = opened;
        cancelWarning(OVERLAY_NOTIFICATION_ID);
    }

    private void showWarning(int id, boolean show, String extra, String titleKey, String actionKey) {
        if (!show) {
            cancelWarning(id);
            return;
        }
        Intent open = new Intent(this, ProxyActivity.class);
        open.putExtra(extra, true);
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent contentIntent = PendingIntent.getActivity(this, id, open,
                PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0));
        String title = AppState.getLanguageManager().lookupString(titleKey).replace("%appname%", AppGlobals.getAppName());
        Notification notification = new NotificationCompat.Builder(this, STATUS_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setContentText(AppState.getLanguageManager().lookupString(actionKey))
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .build();
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(id, notification);
    }

    private void cancelWarning(int id) {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(id);
    }

    /**
     * Shows a short toast on the main thread, over the given context or the application.
     */
    public static void showToast(CharSequence text, @Nullable Context context) {
        if (text == null || text.length() == 0) {
            return;
        }
        Context target = context != null ? context : AppGlobals.getAppContext();
        AppState.getUiRunner().post(() -> Toast.makeText(target, text, Toast.LENGTH_SHORT).show());
    }
}
