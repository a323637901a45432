/*
 * Manages Bluetooth LE push-to-talk buttons. It keeps a sorted catalog of known device
 * descriptions loaded from JSON assets, runs two kinds of timed scan, opens and tracks GATT
 * connections keyed by address, and turns characteristic notifications into key events for the
 * dispatcher. Scan results flow through onDeviceFound and onDeviceScanned. GATT callbacks are
 * re-posted to a main-looper handler, where getConnectionForGatt and findButtonForGatt filter them
 * before processing. Shared collections are guarded by synchronizing on each collection itself.
 * Subclasses supply onStartScan and onStopScan, and the active flag set by setAutoConnect gates
 * connecting and event dispatch.
 */
package app.core2;

import androidx.annotation.Nullable;
import app.bluetooth.BluetoothAdapterWrapper;
import app.bluetooth.BluetoothController;
import app.bluetooth.BluetoothDeviceInfo;
import app.bluetooth.BluetoothDeviceWrapper;
import app.bluetooth.BluetoothGattWrapper;
import app.bluetooth.BluetoothManagerWrapper;
import app.bluetooth.DeviceCallback;
import app.bluetooth.GattUtils;
import app.bluetooth.TextListener;
import app.button.KeyDispatcher;
import app.button.PressInfo;
import app.buttons.ButtonBinding;
import app.buttons.ButtonKind;
import app.buttons.ButtonState;
import app.buttons.PttButton;
import app.buttons.TalkMode;
import app.buttons2.BluetoothButton;
import app.buttons2.CustomBluetoothLeButton;
import app.buttons2.BluetoothDeviceInfoParser;
import app.buttons2.BluetoothLeButton;
import app.chat.AppServices;
import app.chat.ContactBase;
import app.chat.ControllerApi;
import app.chat.MultiCallTask;
import threading.CameraHandler;
import threading.ThreadUtils;
import threading.UiThreadHost;
import app.ui.AppGlobals;
import app.ui.SyncController;
import app.ui.SyncNotifier;
import app.util2.ListUtils;
import app.util2.StringUtils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.NonNull;

import com.seldezo.ui.UiUtils;

import kotlin.jvm.functions.Function1;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements BluetoothController for callers. As UiThreadHost it lets the main-looper handler
 * deliver its scan-timeout messages to handleMessage, and as ProgressListener it lets extras-timer
 * ticks reach onProgress and onComplete.
 */
public abstract class BleButtonManager implements BluetoothController, UiThreadHost, SyncController.ProgressListener {
    @NonNull
    private final Context context;
    @NonNull
    private final ControllerApi buttonStore;
    private final CameraHandler handler;
    private final GattQueue commandQueue;
    /**
     * Catalog of known device descriptions, kept sorted by NameComparator. Every insertion goes
     * through indexOfSorted and addUniqueSorted with that comparator, so a description with an
     * existing name replaces the old one instead of being added twice. It is guarded by its own
     * monitor.
     */
    final ArrayList2 buttons;
    private final BroadcastReceiver stateReceiver;
    /**
     * Maps an address string to its BleConnection. An entry exists from the moment connectDevice
     * is called, so containsKey means connecting or connected. isPaired additionally checks the
     * system connection state.
     */
    final HashMap connections;
    /**
     * Devices accepted during scanning, sorted by the address comparator. The list outlives a
     * scan. When a regular scan starts from idle, its devices are replayed to onDeviceScanned with
     * force set, and startScan empties it.
     */
    final ArrayList2 scannedDevices;
    /**
     * Devices already evaluated in the current scan, so repeated advertisements from one address
     * are matched against the catalog only once. It is cleared whenever a scan starts from idle.
     */
    final ArrayList2 pendingDevices;
    /**
     * Devices whose next STATE_DISCONNECTED is treated as intended. onConnectionStateChange
     * removes such a device here and stops instead of reconnecting, and connect removes it
     * beforehand so retries apply again.
     */
    final HashSet suppressedDevices;
    private final GattCallback gattCallback;
    /**
     * Last stored RSSI per BluetoothDevice. Lookups by address work because BluetoothDevice
     * equality compares addresses.
     */
    final HashMap rssis;
    /**
     * Last battery level value read per BluetoothDevice, filled in onCharacteristicRead and read
     * by getBatteryLevel.
     */
    final HashMap batteryLevels;
    /**
     * DeviceCallback listeners. Adding the first one registers the adapter state receiver, and
     * removing the last one unregisters it.
     */
    private final ArrayList listeners;
    /**
     * TextListener observers. While at least one is present, the extras timer keeps re-reading
     * RSSI and battery levels of connected devices.
     */
    private final ArrayList scanObservers;
    /**
     * Set by setAutoConnect and reported by isReady. When false, getConnectionForGatt disconnects
     * every device, connect refuses, and processCharacteristicChanged records state without
     * dispatching.
     */
    private boolean active;
    /**
     * The two scan kinds are independent. scanning is a regular discovery scan ended by handler
     * message 1 after 300000 ms. scanningKnown only reconnects stored buttons and is ended by
     * message 2 after 10000 ms. onStopScan runs only once both are off.
     */
    private boolean scanning;
    private boolean scanningKnown;
    private boolean receiverRegistered;
    /**
     * Id of the periodic extras timer, where 0 means none. onProgress ignores ticks whose id no
     * longer matches this value.
     */
    private long extrasTimerId;

    /**
     * Creates every collection first, then the handler and the receiver, and finally hands the
     * catalog load to the power manager under the label shown. Catalog lookups only find entries
     * after loadKnownDevices has run.
     */
    protected BleButtonManager(@NonNull Context context, @NonNull ControllerApi buttonStore) {
        this.buttons = new ArrayList2();
        this.connections = new HashMap();
        this.scannedDevices = new ArrayList2();
        this.pendingDevices = new ArrayList2();
        this.suppressedDevices = new HashSet();
        this.gattCallback = new GattCallback();
        this.commandQueue = new GattQueue();
        this.rssis = new HashMap();
        this.batteryLevels = new HashMap();
        this.listeners = new ArrayList();
        this.scanObservers = new ArrayList();
        this.context = context;
        this.buttonStore = buttonStore;
        // Handler bound to the main looper with this manager as host. The delayed messages 1 and 2
        // come back to handleMessage as scan timeouts, and all GATT callbacks post their work
        // here.
        this.handler = new CameraHandler(this, Looper.getMainLooper());
        this.stateReceiver = new BroadcastReceiver() {
            @Override
            public final void onReceive(Context context, Intent intent) {
                // The receiver only forwards; checking the intent action is left to
                // onBluetoothStateChanged.
                BleButtonManager.onBluetoothStateChanged(BleButtonManager.this, intent);
            }
        };
        AppState.getPowerManagerFactory().get().runOperation(() -> {
            BleButtonManager.loadKnownDevices(this);
        }, "download ble list");
    }

    /**
     * Starts a regular scan (known false) or a known-device scan (known true). Both kinds share
     * one underlying scan, so onStartScan is called only when neither was running. Example: a
     * regular scan is requested during a running 10 s known scan. wasScanning is true, so only
     * message 1 is re-posted for 300000 ms, and onStartScan is not called again.
     */
    static void startScanning(BleButtonManager manager, boolean known) {
        boolean wasScanning = manager.scanning || manager.scanningKnown;
        if (known) {
            if (!manager.scanningKnown) {
                manager.scanningKnown = true;
                // Removing the pending message before posting keeps a single timeout per scan
                // kind.
                manager.handler.removeMessages(2);
                if (wasScanning) {
                    manager.handler.sendMessageDelayed(manager.handler.obtainMessage(2), 10000L);
                }
            }
        } else if (!manager.scanning) {
            manager.scanning = true;
            manager.handler.removeMessages(1);
            if (wasScanning) {
                manager.handler.sendMessageDelayed(manager.handler.obtainMessage(1), 300000L);
            }
        }

        if (!wasScanning) {
            // A fresh scan forgets which devices were already evaluated, so every advertiser is
            // matched again.
            synchronized(manager.pendingDevices) {
                manager.pendingDevices.clear();
            }

            AppGlobals.getLogSink().info("(BLE) Started scanning");
            if (!known) {
                // Devices accepted in earlier scans are replayed with force set. That skips the
                // address, connection and duplicate checks, so observers see them again at once.
                synchronized(manager.scannedDevices) {
                    for(int i = 0; i < manager.scannedDevices.size(); ++i) {
                        manager.onDeviceScanned((BluetoothDevice)manager.scannedDevices.get(i), true);
                    }
                }
            }

            manager.onStartScan();
            // message 1 ends a regular scan, message 2 ends a scan for known devices
            manager.handler.sendMessageDelayed(manager.handler.obtainMessage(known ? 2 : 1), known ? 10000L : 300000L);
        }
    }

    /**
     * Decides whether a GATT callback belongs to this manager. Outside a regular scan, the device
     * must be a stored button whose id equals the address exactly, with case counting. Otherwise,
     * and whenever the manager is not active, the device is disconnected, its map entry removed
     * and the device put on hold, so its coming STATE_DISCONNECTED is not retried. When active,
     * the result is the map entry, which can still be null.
     */
    static BleConnection getConnectionForGatt(BleButtonManager manager, BluetoothGatt gatt) {
        BluetoothDeviceWrapper wrapper = new BluetoothDeviceWrapper(gatt.getDevice());
        String address = wrapper.getAddress();
        String name = wrapper.getName();
        if (!manager.scanning) {
            List<BluetoothLeButton> buttons = manager.buttonStore.getUsers();
            boolean found = false;
            if (buttons != null) {
                for(int i = 0; i < buttons.size(); ++i) {
                    String id = buttons.get(i).getId();
                    if (id == null) {
                        id = "";
                    }

                    if (id.equals(gatt.getDevice().getAddress())) {
                        found = true;
                        break;
                    }
                }
            }

            if (!found) {
                AppGlobals.getLogSink().info("(BLE) Check gatt failed for  " + address + " (" + name + ")");
                manager.disconnectDevice(wrapper.getDevice(), true, true);
                return null;
            }
        }

        if (manager.active) {
            synchronized(manager.connections) {
                return (BleConnection)manager.connections.get(address);
            }
        }

        AppGlobals.getLogSink().info("(BLE) Check gatt failed for  " + address + " (" + name + ")");
        manager.disconnectDevice(wrapper.getDevice(), true, true);
        return null;
    }

    /**
     * Matches a connected device to a catalog entry in three stages: exact name via
     * NameComparator, then name via PrefixComparator, then a walk over all entries. The walk takes
     * the first entry whose service is present, whose characteristic (looked up with the entry's
     * getAddress value) exists, whose hasMatchingService accepts the discovered services, and
     * whose matchesAddress accepts that characteristic UUID. The walk relies on services already
     * discovered. The whole search holds the buttons lock.
     */
    static BluetoothDeviceInfo findButtonForGatt(BleButtonManager manager, BluetoothGatt gatt) {
        BluetoothDeviceInfo button;
        synchronized(manager.buttons) {
            String name = new BluetoothDeviceWrapper(gatt.getDevice()).getName();
            if (!ImageUtils.isEmpty(name)) {
                button = (BluetoothDeviceInfo)ListUtils.findSorted(BluetoothDeviceInfo.NameComparator.INSTANCE, manager.buttons, name);
            } else {
                button = null;
            }

            if (button == null) {
                if (!ImageUtils.isEmpty(name)) {
                    button = (BluetoothDeviceInfo)ListUtils.findSorted(BluetoothDeviceInfo.PrefixComparator.INSTANCE, manager.buttons, name);
                }

                if (button == null) {
                    List<BluetoothGattService> services = gatt.getServices();
                    for(int i = 0; i < manager.buttons.size(); ++i) {
                        BluetoothDeviceInfo candidate = (BluetoothDeviceInfo)manager.buttons.get(i);
                        BluetoothGattService service = GattUtils.findService(gatt, candidate.getUuid());
                        if (service != null) {
                            BluetoothGattCharacteristic characteristic = GattUtils.findCharacteristic(service, candidate.getAddress());
                            if (characteristic != null && candidate.hasMatchingService(services)
                                    && candidate.matchesAddress(characteristic.getUuid().toString())) {
                                button = candidate;
                                break;
                            }
                        }
                    }
                }
            }
        }

        if (button == null) {
            BluetoothDeviceWrapper wrapper = new BluetoothDeviceWrapper(gatt.getDevice());
            String address = wrapper.getAddress();
            String name = wrapper.getName();
            AppGlobals.getLogSink().warn("(BLE) Failed to find a matching device for " + address + " (" + name + ")");
        }

        return button;
    }

    public static BluetoothController create(@NonNull ControllerApi buttonStore) {
        Context context = AppGlobals.getAppContext();
        return new BleScanner(context, buttonStore);
    }

    private void connectDevice(@NonNull BluetoothDevice device, boolean autoConnect) {
        BluetoothDeviceWrapper wrapper = new BluetoothDeviceWrapper(device);
        String address = wrapper.getAddress();
        String name = wrapper.getName();
        BleConnection conn = null;
        // One BleConnection per address string. An existing one is reused, and connect runs
        // outside the lock.
        synchronized(this.connections) {
            conn = (BleConnection)this.connections.get(address);
            if (conn == null) {
                conn = new BleConnection(this.context, this.gattCallback, device);
                this.connections.put(address, conn);
            }
        }

        // connect is called for a reused entry too. On a null gatt the entry stays in connections,
        // so connectKnownDevices skips this address until the entry is removed.
        BluetoothGatt gatt = conn.connect(autoConnect);

        if (gatt == null) {
            AppGlobals.getLogSink().warn("(BLE) Failed to connect to " + address + " (" + name + ") - received null gatt");
        } else {
            // When the cache service reports that it owns this gatt, it is told about the device
            // as well.
            app.chat.BluetoothController wrapper2 = AppServices.getCache();
            if (wrapper2 != null) {
                if (wrapper2.isGattOwned(gatt)) {
                    wrapper2.connectDevice(device);
                }
            }
        }

    }

    /**
     * Disconnects the connection stored for the device's address; devices without an entry are
     * ignored. removeConnection drops the map entry. putOnHold adds the device to
     * suppressedDevices before the disconnect call, so the resulting STATE_DISCONNECTED counts as
     * intended and triggers no reconnect. Queued operations for the address are cancelled
     * afterwards.
     */
    private void disconnectDevice(@Nullable BluetoothDevice device, boolean removeConnection, boolean putOnHold) {
        if (device == null) {
            return;
        }
        String address = device.getAddress();
        BleConnection conn = null;
        synchronized(this.connections) {
            conn = (BleConnection)this.connections.get(address);
            if (conn == null) {
                return;
            }

            if (removeConnection) {
                this.connections.remove(address);
            }
        }

        if (putOnHold) {
            synchronized(this.suppressedDevices) {
                this.suppressedDevices.add(device);
            }
        }

        conn.disconnect();
        this.commandQueue.cancelForAddress(address);
    }

    /**
     * Ends one scan kind and its pending timeout; isLoggedDevice true means the known-device scan.
     * The log line and onStopScan happen only when something was running and both flags are now
     * off. If the other kind is still active the method returns early, and with nothing running it
     * does nothing.
     */
    private void stopScanning(boolean isLoggedDevice) {
        boolean logError = this.scanning || this.scanningKnown;
        if (isLoggedDevice) {
            if (this.scanningKnown) {
                this.scanningKnown = false;
                this.handler.removeMessages(2);
            }
        } else if (this.scanning) {
            this.scanning = false;
            this.handler.removeMessages(1);
        }

        if (logError) {
            if (this.scanning || this.scanningKnown) {
                return;
            }

            AppGlobals.getLogSink().info("(BLE) Stopped scanning");
            this.onStopScan();
        }
    }

    /**
     * Connects stored buttons that are not yet paired, with autoConnect true. A null deviceId
     * selects all buttons; otherwise ids are compared ignoring case, with a null id treated as the
     * empty string. The result is true if any selected button was unpaired, even when it already
     * had a connection entry and no new connect was issued. connectDevice runs under the
     * connections lock, and because the monitor is reentrant its own synchronized block does not
     * wait.
     */
    private boolean connectKnownDevices(String deviceId) {
        List<BluetoothLeButton> buttons = this.buttonStore.getUsers();
        if (buttons == null) {
            return false;
        } else {
            boolean isFound = false;

            for(int i = 0; i < buttons.size(); ++i) {
                ContactBase btn = (ContactBase)buttons.get(i);
                String btnId = btn.getId();
                if (deviceId != null) {
                    if (deviceId.compareToIgnoreCase(btnId != null ? btnId : "") != 0) {
                        continue;
                    }
                }

                if (!this.isPaired(btnId)) {
                    synchronized(this.connections) {
                        if (!this.connections.containsKey(btnId)) {
                            BluetoothDevice device = null;
                            if (!ImageUtils.isEmpty(btnId)) {
                                BluetoothAdapter adapter = this.getBluetoothAdapter();
                                if (adapter != null) {
                                    device = adapter.getRemoteDevice(btnId);
                                }
                            }

                            if (device != null) {
                                this.connectDevice(device, true);
                            }
                        }

                        isFound = true;
                    }
                }
            }

            return isFound;
        }
    }

    /**
     * Calls releaseGatt for every connection, which requests an RSSI read and a queued battery
     * read on each connected one.
     */
    private void releaseAllGatts() {
        synchronized(this.connections) {
            Iterator<BleConnection> it = this.connections.values().iterator();
            while(it.hasNext()) {
                BleConnection c = it.next();
                this.releaseGatt(c.getGatt());
            }

        }
    }

    /**
     * Forwards address and name to every DeviceCallback's onCharacteristicWrite under the
     * listeners lock, so addCallback and removeCallback from other threads wait until the loop
     * ends.
     */
    public static void handleButtonEvent(BleButtonManager ctrl, String address, String name) {
        List btns = ctrl.listeners;
        synchronized(ctrl.listeners) {
            Iterator<DeviceCallback> it = btns.iterator();

            while(it.hasNext()) {
                DeviceCallback observer = (DeviceCallback)it.next();
                observer.onCharacteristicWrite(address, name);
            }

        }
    }

    /**
     * Hands the current id to TimerManager.isComplete and resets the stored id to 0. Ticks
     * carrying the old id then fail the check in onProgress and stop re-arming.
     */
    private void cancelExtrasTimer() {
        TimerManager.getInstance().isComplete(this.extrasTimerId);
        this.extrasTimerId = 0L;
    }

    /**
     * Accepts a matched device and announces it. Without force, an empty address or an address
     * with a connection entry is dropped, and the device is added to scannedDevices in address
     * order. With force, used for the replay at scan start, these checks are skipped. Every call
     * that reaches the end posts a MultiCallTask with the address, name and 2 to the handler.
     */
    private void onDeviceScanned(@NonNull final BluetoothDevice device, boolean force) {
        BluetoothDeviceWrapper wrapper = new BluetoothDeviceWrapper(device);
        String address = wrapper.getAddress();
        String name = wrapper.getName();
        if (!force) {
            if (ImageUtils.isEmpty(address)) {
                AppGlobals.getLogSink().info("(BLE) Ignored scanned " + address + " (" + name + ") - invalid address");
                return;
            }

            synchronized(this.connections) {
                if (this.connections.containsKey(address)) {
                    AppGlobals.getLogSink().info("(BLE) Ignored scanned " + address + " (" + name + ") - already connected");
                    return;
                }
            }

            synchronized(this.scannedDevices) {
                boolean added = ListUtils.addUniqueSorted(GattUtils.getAddressComparator(), this.scannedDevices, device);
                if (!added) {
                    AppGlobals.getLogSink().info("(BLE) Ignored scanned " + address + " (" + name + ") - already scanned");
                }
            }
        }

        AppGlobals.getLogSink().info("(BLE) Scanned " + address + " (" + name + ")");
        this.handler.post(new MultiCallTask(this, address, name, 2));
    }

    /**
     * Builds the catalog from every file in the ble asset folder. Each file is a JSON object whose
     * bluetoothle array lists descriptions, and entries the parser turns into null are skipped. A
     * description whose name already exists replaces the older one, so the file read later wins. A
     * failure in one file is logged, and the remaining files still load.
     */
    public static void loadKnownDevices(BleButtonManager manager) {
        String[] assetsList;

        try {
            assetsList = manager.context.getAssets().list("ble");
        } catch (IOException e) {
            AppGlobals.getLogSink().warn("(BLE) Failed to load a local list of hardware buttons" + e);
            return;
        }

        if (assetsList != null && assetsList.length != 0) {
            synchronized(manager.buttons) {
                for(String ble : assetsList) {
                    try {
                        String stringAsset = UiUtils.readAssetText("ble/" + ble, 0);
                        JSONObject assetJson = new JSONObject(stringAsset);
                        JSONArray bleObj = assetJson.getJSONArray("bluetoothle");

                        for(int i = 0; i < bleObj.length(); ++i) {
                            JSONObject buttonObj = bleObj.optJSONObject(i);
                            BluetoothDeviceInfo newButton = BluetoothDeviceInfoParser.parse(buttonObj);
                            if (newButton != null) {
                                BluetoothDeviceInfo.NameComparator comparator = BluetoothDeviceInfo.NameComparator.INSTANCE;
                                int index = ListUtils.indexOfSorted(comparator, manager.buttons, newButton);
                                if (index >= 0) {
                                    manager.buttons.set(index, newButton);
                                } else {
                                    ListUtils.addUniqueSorted(comparator, manager.buttons, newButton);
                                }
                            }
                        }
                    } catch (Throwable e) {
                        AppGlobals.getLogSink().error("(BLE) Failed to load known device list from " + ble, e);
                    }
                }
            }

        } else {
            AppGlobals.getLogSink().warn("(BLE) Failed to load a local list of hardware buttons (empty folder)");
        }
    }

    /**
     * Returns the current boolean of the ainaPttSppEntry config value. When true, catalog entries
     * with a custom service are not offered by setFilter or setAlias and not auto-created in
     * processCharacteristicChanged.
     */
    private boolean isSpecialModeEnabled() {
        return (Boolean)AppState.getConfig().ainaPttSppEntry().getValue();
    }

    /**
     * Polls link data and closes nothing. For a device that isPaired reports as connected, it
     * requests a remote RSSI read and queues a battery level read. The replies arrive in
     * onReadRemoteRssi and onCharacteristicRead.
     */
    private void releaseGatt(BluetoothGatt gatt) {
        if (gatt != null) {
            String address = gatt.getDevice().getAddress();
            if (this.isPaired(address)) {
                BluetoothGattWrapper wrapper = new BluetoothGattWrapper(gatt);
                wrapper.readRemoteRssi();
                this.commandQueue.readBatteryLevel(wrapper.getGatt());
            }
        }
    }

    /**
     * Replaces any running extras timer with one scheduled 5000 ms ahead. After each matching
     * tick, onProgress calls this again, which makes the polling repeat.
     */
    private void startExtrasTimer() {
        this.cancelExtrasTimer();
        this.extrasTimerId = TimerManager.getInstance().scheduleDelayed(5000L, 0L, this, "ble extras timer");
    }

    @Override
    public final void writeAll(@NonNull BluetoothDeviceInfo[] buttons) {
        for(int i = 0; i < buttons.length; ++i) {
            BluetoothDeviceInfo btn = buttons[i];
            if (!ImageUtils.isEmpty(btn.getName())) {
                synchronized(this.buttons) {
                    int n = ListUtils.indexOfSorted(
                            BluetoothDeviceInfo.NameComparator.INSTANCE, this.buttons, btn);
                    if (n >= 0) {
                        this.buttons.set(n, btn);
                    } else {
                        ListUtils.addUniqueSorted(
                                BluetoothDeviceInfo.NameComparator.INSTANCE, this.buttons, btn);
                    }
                }
            }
        }
    }

    @Override
    public final Integer getRssi(String address) {
        BluetoothAdapter adapter = this.getBluetoothAdapter();
        if (adapter == null) {
            return null;
        } else {
            BluetoothDevice device = adapter.getRemoteDevice(address);
            if (device == null) {
                return null;
            } else {
                synchronized(this.rssis) {
                    return (Integer)this.rssis.get(device);
                }
            }
        }
    }

    @Override
    public final void reconnect() {
        if (this.active) {
            if (this.isEnabled()) {
                boolean reconnected = this.connectKnownDevices((String)null);
                if (reconnected) {
                    this.handler.post(new StartTask(this, true));
                }

            }
        }
    }

    @Override
    public final void close() {
        ControllerApi btRegistry = AppState.getPttButtons();
        Iterator connIterator = this.connections.entrySet().iterator();

        while(connIterator.hasNext()) {
            Map.Entry connection = (Map.Entry)connIterator.next();
            String address = (String)connection.getKey();
            if (btRegistry.findUser(address) == null) {
                this.disconnectDevice(((BleConnection)connection.getValue()).getDevice(), false, true);
                connIterator.remove();
            }
        }

    }

    @Override
    public final void removeListener(TextListener obs) {
        synchronized(this.scanObservers) {
            boolean removed = this.scanObservers.remove(obs);
            if (removed && this.scanObservers.size() == 0) {
                this.cancelExtrasTimer();
            }

        }
    }

    @Override
    public final boolean isPaired(String address) {
        boolean isPaired = false;

        if (ImageUtils.isEmpty(address)) {
            return isPaired;
        }

        BluetoothManager manager = this.getBluetoothManager();
        if (manager == null) {
            return isPaired;
        }

        BluetoothManagerWrapper managerWrapper = new BluetoothManagerWrapper(manager);
        BluetoothAdapter adapter = this.getBluetoothAdapter();

        if (adapter == null) {
            return isPaired;
        }

        BluetoothDevice device = adapter.getRemoteDevice(address);
        if (device == null) {
            return isPaired;
        }

        boolean connected;
        synchronized(this.connections) {
            connected = this.connections.containsKey(address);
        }

        if (connected && managerWrapper.getConnectionState(device) == BluetoothProfile.STATE_CONNECTED) {
            isPaired = true;
        }

        return isPaired;
    }

    /**
     * Catalog lookup with PrefixComparator. An empty name gives null without taking the lock.
     */
    public final BluetoothDeviceInfo getButton(String name) {
        if (ImageUtils.isEmpty(name)) {
            return null;
        }

        synchronized(this.buttons) {
            return (BluetoothDeviceInfo)ListUtils.findSorted(
                    BluetoothDeviceInfo.PrefixComparator.INSTANCE, this.buttons, name);
        }
    }

    @Nullable
    protected final BluetoothManager getBluetoothManager() {
        return (BluetoothManager)this.context.getSystemService("bluetooth");
    }

    @Nullable
    protected final BluetoothAdapter getBluetoothAdapter() {
        BluetoothManager manager = this.getBluetoothManager();
        return manager == null ? null : manager.getAdapter();
    }

    /**
     * Returns whether a reading was stored, and callers use false to skip logging and update
     * posting. Example: -67 is stored and returns true, while 0 or any positive value returns
     * false and keeps the previous reading.
     */
    final boolean storeRssi(BluetoothDevice device, int rssi) {
        if (device == null) {
            return false;
        } else if (rssi >= 0) {
            // only negative values are kept as readings
            return false;
        } else {
            synchronized(this.rssis) {
                this.rssis.put(device, rssi);
                return true;
            }
        }
    }

    /**
     * Scan results from the subclass enter here. During only a known-device scan, the address goes
     * to connectKnownDevices, which connects it only if it is a stored button. During a regular
     * scan, a device goes on only if it has an address, has no connection entry, is not already
     * scanned and is new to pendingDevices. It is accepted when a catalog entry matches its
     * advertised services or its name matches by prefix; then its RSSI is stored and
     * onDeviceScanned runs. With neither scan running, nothing happens.
     */
    protected final void onDeviceFound(@NonNull BluetoothDevice device, int rssi, @Nullable List<BluetoothGattService> services) {
        BluetoothDeviceWrapper wrapper = new BluetoothDeviceWrapper(device);
        String address = wrapper.getAddress();
        if (!this.scanning && this.scanningKnown) {
            this.connectKnownDevices(address);
        } else if (this.scanning) {
            synchronized(this.connections) {
                if (ImageUtils.isEmpty(address)) {
                    return;
                }

                if (this.connections.containsKey(address)) {
                    return;
                }
            }

            synchronized(this.scannedDevices) {
                int index = ListUtils.indexOfSorted(GattUtils.getAddressComparator(), this.scannedDevices, device);
                if (index >= 0) {
                    return;
                }
            }

            // Adding to pendingDevices makes the catalog match run once per device per scan, even
            // for devices that end up rejected.
            synchronized(this.pendingDevices) {
                boolean added = ListUtils.addUniqueSorted(GattUtils.getAddressComparator(), this.pendingDevices, device);
                if (!added) {
                    return;
                }
            }

            // Advertised service UUIDs are tried against the catalog entries first. Only when none
            // matches does the name prefix decide, through getButton.
            BluetoothDeviceInfo matchingBtn2 = null;
            boolean found;
            if (services != null && !services.isEmpty()) {
                synchronized(this.buttons) {
                    for(int i = 0; i < this.buttons.size(); ++i) {
                        BluetoothDeviceInfo btn = (BluetoothDeviceInfo)this.buttons.get(i);
                        found = btn.hasMatchingService(services);
                        if (found) {
                            matchingBtn2 = btn;
                            break;
                        }
                    }
                }
            }

            found = true;
            if (matchingBtn2 == null) {
                found = this.getButton(wrapper.getName()) != null;
            }

            if (found) {
                this.storeRssi(device, rssi);
                this.onDeviceScanned(device, false);
            }

        }
    }

    @Override
    public final void handleMessage(Message msg) {
        int n = msg.what;
        if (n != 1) {
            if (n == 2) {
                this.stopScanning(true);
            }
        } else {
            this.stopScanning(false);
        }

    }

    @Override
    public final boolean isSupported() {
        return UiUtils.hasSystemFeature2("android.hardware.bluetooth_le");
    }

    @Override
    public final boolean isEnabled() {
        BluetoothAdapter adapter = this.getBluetoothAdapter();
        if (adapter == null) {
            return false;
        } else {
            try {
                return adapter.isEnabled();
            } catch (Throwable e) {
                return false;
            }
        }
    }

    @Override
    public final void setFilter(@NonNull Function1<ButtonBinding, Boolean> callback) {
        if (this.scanning) {
            AppGlobals.getLogSink().info("(BLE) Not creating ptt buttons for known paired devices - scanning is already in progress");
            return;
        }

        BluetoothManager manager = this.getBluetoothManager();
        if (manager == null) {
            return;
        }

        BluetoothAdapter adapter = this.getBluetoothAdapter();
        if (adapter == null) {
            return;
        }

        ArrayList<BluetoothDevice> devices = new ArrayList<>();
        new BluetoothManagerWrapper(manager).getConnectedDevices();
        Set<BluetoothDevice> bondedDevices = new BluetoothAdapterWrapper(adapter).bondedDevices();
        if (bondedDevices != null) {
            devices.addAll(bondedDevices);
        }

        for(BluetoothDevice currDevice : devices) {
            if (currDevice == null) {
                continue;
            }

            BluetoothDeviceWrapper wrapper = new BluetoothDeviceWrapper(currDevice);
            int type = wrapper.getType();
            String name = wrapper.getName();
            if (ImageUtils.isEmpty(name) || type != BluetoothDevice.DEVICE_TYPE_LE) {
                continue;
            }

            boolean pkgInstalled = false;
            // For two specific device names, the device is skipped when a certain other package is
            // installed. getApplicationInfo throws when the package is absent, and the empty catch
            // turns that into not installed.
            if (StringUtils.compareText(name, "CODAClick") == 0 || StringUtils.compareText(name, "CODAWheel") == 0) {
                try {
                    if (this.context.getPackageManager().getApplicationInfo("kr.co.enus.android.button", 0) != null) {
                        pkgInstalled = true;
                    }
                } catch (Throwable ignored) {
                }
            }

            if (pkgInstalled) {
                continue;
            }

            BluetoothDeviceInfo matchedBtnFromPrefix;
            synchronized(this.buttons) {
                matchedBtnFromPrefix = (BluetoothDeviceInfo)ListUtils.findSorted(BluetoothDeviceInfo.PrefixComparator.INSTANCE, this.buttons, name);
            }

            if (matchedBtnFromPrefix != null && matchedBtnFromPrefix.isAutoConnect()
                    && (!matchedBtnFromPrefix.isCustomService() || !this.isSpecialModeEnabled())) {
                TalkMode talkMode = TalkMode.HOLD_TO_TALK;
                if (matchedBtnFromPrefix.getButtonMode() == 2) {
                    talkMode = TalkMode.TOGGLE;
                } else if (matchedBtnFromPrefix.getButtonMode() == 3) {
                    talkMode = TalkMode.SPECIAL;
                }

                String address = wrapper.getAddress();
                Boolean connectKnown = callback.invoke(matchedBtnFromPrefix.isCustomService() ?
                        new CustomBluetoothLeButton(address, matchedBtnFromPrefix.getName(), talkMode, true) :
                        new BluetoothLeButton(address, matchedBtnFromPrefix.getName(), talkMode, true));
                if (connectKnown.booleanValue()) {
                    this.connectKnownDevices(address);
                }
            }
        }
    }

    @Override
    public final void connect(String address) {
        if (ImageUtils.isEmpty(address)) {
            return;
        } else {
            BluetoothAdapter adapter = this.getBluetoothAdapter();
            if (adapter == null) {
                return;
            }

            BluetoothDevice device = adapter.getRemoteDevice(address);
            if (device == null) {
                return;
            } else {
                BluetoothDeviceWrapper wrapper = new BluetoothDeviceWrapper(device);
                String name = wrapper.getName();
                if (!this.active) {
                    AppGlobals.getLogSink().info("(BLE) Ignored connect command to " + address + " (" + name + ") - not active");
                    return;
                } else if (this.isPaired(wrapper.getAddress())) {
                    AppGlobals.getLogSink().info("(BLE) Ignored connect command to " + address + " (" + name + ") - already connected");
                    return;
                } else if (this.isRegistered(wrapper.getAddress())) {
                    AppGlobals.getLogSink().info("(BLE) Ignored connect command to " + address + " (" + name + ") - already connecting");
                    return;
                } else {
                    synchronized(this.suppressedDevices) {
                        this.suppressedDevices.remove(device);
                    }

                    this.handler.post(new SafeRunnable() {
                        @Override
                        public final void doWork() {
                            BleButtonManager.connectFromCallback(BleButtonManager.this, device, false);
                        }
                    });
                }
            }
        }
    }

    @Override
    public final void forget(String address) {
        if (ImageUtils.isEmpty(address)) {
            return;
        }

        BluetoothAdapter adapter = this.getBluetoothAdapter();
        if (adapter == null) {
            return;
        }

        BluetoothDevice device = adapter.getRemoteDevice(address);
        if (device == null) {
            return;
        }

        this.disconnectDevice(device, true, true);
    }

    @Override
    public final Integer getBatteryLevel(String address) {
        BluetoothAdapter adapter = this.getBluetoothAdapter();
        if (adapter == null) {
            return null;
        }

        BluetoothDevice device = adapter.getRemoteDevice(address);
        if (device == null) {
            return null;
        } else {
            synchronized(this.batteryLevels) {
                return (Integer)this.batteryLevels.get(device);
            }
        }
    }

    @Override
    public final boolean isRegistered(String address) {
        boolean registered = false;
        if (ImageUtils.isEmpty(address)) {
            return registered;
        }

        BluetoothManager manager = this.getBluetoothManager();
        if (manager == null) {
            return registered;
        }

        BluetoothManagerWrapper managerWrapper = new BluetoothManagerWrapper(manager);
        BluetoothAdapter adapter = this.getBluetoothAdapter();
        if (adapter == null) {
            return registered;
        }

        BluetoothDevice device = adapter.getRemoteDevice(address);
        if (device == null) {
            return registered;
        }

        int connectionState = managerWrapper.getConnectionState(device);
        if (connectionState == BluetoothProfile.STATE_CONNECTING) {
            registered = true;
        }

        return registered;
    }

    @Override
    public final void startScan() {
        synchronized(this.connections) {
            Iterator<BleConnection> connIt = this.connections.values().iterator();

            while(connIt.hasNext()) {
                BleConnection c = (BleConnection)connIt.next();
                this.disconnectDevice(c.getDevice(), false, true);
            }

            this.connections.clear();
        }

        this.commandQueue.clear();

        synchronized(this.suppressedDevices) {
            this.suppressedDevices.clear();
        }

        synchronized(this.scannedDevices) {
            this.scannedDevices.clear();
        }

        synchronized(this.pendingDevices) {
            this.pendingDevices.clear();
        }

        synchronized(this.rssis) {
            this.rssis.clear();
        }

        synchronized(this.batteryLevels) {
            this.batteryLevels.clear();
        }
    }

    @Override
    public final void removeCallback(DeviceCallback listener) {
        synchronized(this.listeners) {
            boolean removed = this.listeners.remove(listener);
            if (removed && this.listeners.size() == 0) {
                if (this.receiverRegistered && this.stateReceiver != null) {
                    this.context.unregisterReceiver(this.stateReceiver);
                    this.receiverRegistered = false;
                }

                this.cancelExtrasTimer();
            }

        }
    }

    @Override
    public final void addListener(TextListener obs) {
        synchronized(this.scanObservers) {
            this.scanObservers.add(obs);
        }

        if (this.scanObservers.size() == 1) {
            this.releaseAllGatts();
            this.startExtrasTimer();
        }
    }

    @Override
    public final void addCallback(DeviceCallback listener) {
        synchronized(this.listeners) {
            this.listeners.add(listener);
            if (this.listeners.size() == 1 && !this.receiverRegistered && this.stateReceiver != null) {
                IntentFilter intent = new IntentFilter("android.bluetooth.adapter.action.STATE_CHANGED");
                this.context.registerReceiver(this.stateReceiver, intent);
                this.receiverRegistered = true;
            }

        }
    }

    @Override
    public final boolean isReady() {
        return this.active;
    }

    @Override
    public final boolean isScanning() {
        return this.scanning;
    }

    /**
     * These static accessors let the inner callback class and posted tasks reach private members.
     */
    static void stopScanningFor(BleButtonManager manager, boolean known) {
        manager.stopScanning(known);
    }

    static boolean isSpecialModeEnabledFor(BleButtonManager manager) {
        return manager.isSpecialModeEnabled();
    }

    static void releaseGattFor(BleButtonManager manager, BluetoothGatt gatt) {
        manager.releaseGatt(gatt);
    }

    static List getScanObservers(BleButtonManager manager) {
        return manager.scanObservers;
    }

    static CameraHandler getHandler(BleButtonManager manager) {
        return manager.handler;
    }

    static List getListeners(BleButtonManager manager) {
        return manager.listeners;
    }

    static ControllerApi getButtonStore(BleButtonManager manager) {
        return manager.buttonStore;
    }

    static GattQueue getCommandQueue(BleButtonManager manager) {
        return manager.commandQueue;
    }

    /**
     * connectFromCallback and disconnectFromCallback form the reconnect pair. The disconnect keeps
     * the map entry and does not put the device on hold, so the following connect reuses the same
     * BleConnection and its retry count.
     */
    static void connectFromCallback(BleButtonManager manager, BluetoothDevice device, boolean autoConnect) {
        manager.connectDevice(device, autoConnect);
    }

    static void disconnectFromCallback(BleButtonManager manager, BluetoothDevice device) {
        manager.disconnectDevice(device, false, false);
    }

    @Override
    public final void disconnectAll() {
        this.handler.post(new StopTask(this));
    }

    @Override
    public final void onProgress(long timerId) {
        this.handler.post(() -> {
            if (this.extrasTimerId == timerId) {
                this.releaseAllGatts();
                this.startExtrasTimer();
            }
        });
    }

    @Override
    public final void onComplete(long timerId) {
        SyncNotifier.notifyChanged(this, timerId);
    }

    protected abstract void onStartScan();

    protected abstract void onStopScan();

    @Override
    public final void runOnUiThread(Runnable runnable) {
        ThreadUtils.runOnUiThread(this, runnable);
    }

    /**
     * Handles adapter broadcasts, using only the STATE_CHANGED action; Integer.MIN_VALUE is used
     * when an extra is missing. Both states are logged. Then, on the handler, each
     * DeviceCallback's onReadRemoteRssi receives them in the order previous, new.
     */
    static void onBluetoothStateChanged(BleButtonManager ctrl, Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (!ImageUtils.isEmpty(action) && action.equalsIgnoreCase("android.bluetooth.adapter.action.STATE_CHANGED")) {
                final int state = intent.getIntExtra("android.bluetooth.adapter.extra.STATE", Integer.MIN_VALUE);
                final int prevState = intent.getIntExtra("android.bluetooth.adapter.extra.PREVIOUS_STATE", Integer.MIN_VALUE);
                AppGlobals.getLogSink().info("(BLE) Bluetooth state changed from " + prevState + " to " + state);
                ctrl.handler.post(() -> {
                    synchronized(ctrl.listeners) {
                        Iterator it = ctrl.listeners.iterator();

                        while(it.hasNext()) {
                            DeviceCallback listener = (DeviceCallback)it.next();
                            listener.onReadRemoteRssi(prevState, state);
                        }
                    }
                });
            }
        }
    }

    @Override
    public final void setAutoConnect(boolean autoConnect) {
        this.active = autoConnect;
    }

    @Override
    public final void stopScan() {
        this.handler.post(new StartTask(this, false));
    }

    @Override
    public final boolean setAlias(String alias, String address) {
        List<BluetoothLeButton> users = this.buttonStore.getUsers();
        if (users != null) {
            int index = 0;

            for(int s = users.size(); index < s; ++index) {
                ContactBase user = (ContactBase)users.get(index);
                String a = user.getId();
                if (a == null) {
                    a = "";
                }

                if (a.equalsIgnoreCase(address)) {
                    AppGlobals.getLogSink().info("(BLE) Found an existing button match for " + address + " (" + alias + ")");
                    return true;
                }

                a = user.getName();
                if (a == null) {
                    a = "";
                }

                if (a.equalsIgnoreCase(alias)) {
                    AppGlobals.getLogSink().info("(BLE) Found an existing button match for " + address + " (" + alias + ")");
                    return true;
                }
            }
        }

        boolean byPrefix = StringUtils.startsWithIgnoreCase(alias, "APTT") || StringUtils.startsWithIgnoreCase(alias, "BRPTT");

        BluetoothDeviceInfo btn;
        synchronized(this.buttons) {
            if (byPrefix) {
                btn = (BluetoothDeviceInfo)ListUtils.findSorted(BluetoothDeviceInfo.PrefixComparator.INSTANCE, this.buttons, alias);
            } else {
                btn = (BluetoothDeviceInfo)ListUtils.findSorted(BluetoothDeviceInfo.AliasComparator.INSTANCE, this.buttons, alias);
            }
        }

        if (btn == null) {
            return false;
        }

        return !btn.isPrimary() && (!btn.isCustomService() || !this.isSpecialModeEnabled());
    }

    /**
     * Receives GATT events, logs them and moves the work onto the main-looper handler. Connection
     * lookups, state changes and dispatching therefore run on one thread in posting order.
     */
    private final class GattCallback extends BluetoothGattCallback {
        @Override
        public final void onCharacteristicChanged(@Nullable final BluetoothGatt gatt, @Nullable final BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            if (gatt != null && characteristic != null) {
                BluetoothDeviceWrapper wrapper = new BluetoothDeviceWrapper(gatt.getDevice());
                final String address = wrapper.getAddress();
                final String name = wrapper.getName();

                Integer v;
                try {
                    v = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                } catch (Throwable err) {
                    AppGlobals.getLogSink().error("(BLE) Failed to read characteristic for " + address + " (" + name + ")", err);
                    return;
                }

                if (v == null) {
                    AppGlobals.getLogSink().warn("(BLE) Gatt characteristic change ignored for " + address + " (" + name + ") - null state");
                    return;
                }

                final int state = v;
                // Example: a byte 0x30 gives state 48. The shifts by 24, 16 and 8 then all give 0,
                // so only the last toBinaryByte part varies between values.
                String stateStr = app.core.StringUtils.toBinaryByte(state >> 24) +
                        app.core.StringUtils.toBinaryByte(state >> 16) +
                        app.core.StringUtils.toBinaryByte(state >> 8) +
                        app.core.StringUtils.toBinaryByte(state);

                AppGlobals.getLogSink().info("(BLE) Gatt characteristic change for " + address + " (" + name + ") state: " + stateStr + " (" + state + ")");
                BleButtonManager.getHandler(BleButtonManager.this).post(new SafeRunnable() {
                    @Override
                    public final void doWork() {
                        BleConnection connection = BleButtonManager.getConnectionForGatt(BleButtonManager.this, gatt);
                        if (connection == null) {
                            return;
                        }

                        BluetoothDeviceInfo btn = BleButtonManager.findButtonForGatt(BleButtonManager.this, gatt);
                        if (btn == null) {
                            return;
                        }

                        GattCallback.this.processCharacteristicChanged(gatt, btn, state);
                    }
                });
                return;
            }

            AppGlobals.getLogSink().warn("(BLE) Gatt characteristic change ignored - null gatt or characteristic");
        }

        /**
         * Turns a new state value into key events. Checks in order: button mode 3 with state 0 is
         * ignored; a value equal to the one last stored on the catalog entry is ignored; a missing
         * dispatcher stops processing; and while no listener is pending (adding false), an unknown
         * or disabled contact stops it too.
         */
        private void processCharacteristicChanged(BluetoothGatt gatt, BluetoothDeviceInfo btn, int state) {
            ButtonState released = ButtonState.RELEASED;
            ButtonKind kind = ButtonKind.Ptt1;
            BluetoothDeviceWrapper wrapper = new BluetoothDeviceWrapper(gatt.getDevice());
            String address = wrapper.getAddress();
            String name = wrapper.getName();
            if (btn.getButtonMode() == 3 && state == 0) {
                AppGlobals.getLogSink().warn("(BLE) Gatt characteristic change ignored for " + address + " (" + name + ") - special mode");
                return;
            }

            // Repeated notifications with the same value stop here. The value is stored further
            // down through setState.
            if (btn.getState() == state) {
                return;
            }

            KeyDispatcher dispatcher = AppServices.getSessionStore();
            if (dispatcher == null) {
                return;
            }

            boolean adding = dispatcher.hasPendingListeners();
            ContactBase contact = AppState.getPttButtons().findUser(address);
            if (!adding && (contact == null || AppState.getPttButtons().isDisabled(contact))) {
                return;
            }

            if (contact == null) {
                BluetoothDeviceWrapper newWrapper = new BluetoothDeviceWrapper(gatt.getDevice());
                if (!btn.isCustomService() || !BleButtonManager.isSpecialModeEnabledFor(BleButtonManager.this)) {
                    String newAddress = newWrapper.getAddress();
                    String newName = newWrapper.getName();
                    boolean known = false;
                    // An unknown device becomes a new button only when no stored button has the
                    // same name, compared with StringUtils.compare. Otherwise the contact stays
                    // null and the event is dropped.
                    List<ContactBase> existing = BleButtonManager.getButtonStore(BleButtonManager.this).getButtons();
                    if (existing != null) {
                        for(int i = 0; i < existing.size(); ++i) {
                            if (StringUtils.compare(existing.get(i).getName(), newName) == 0) {
                                known = true;
                                break;
                            }
                        }
                    }

                    if (!known) {
                        AppGlobals.getLogSink().info("(BLE) New button for " + newAddress + " (" + newName + ")");
                        TalkMode talkMode = TalkMode.HOLD_TO_TALK;
                        if (btn.getButtonMode() == 2) {
                            talkMode = TalkMode.TOGGLE;
                        } else if (btn.getButtonMode() == 3) {
                            talkMode = TalkMode.SPECIAL;
                        }

                        if (btn.isCustomService()) {
                            contact = new CustomBluetoothLeButton(newAddress, btn.getName(), talkMode, true);
                        } else {
                            contact = new BluetoothLeButton(newAddress, btn.getName(), talkMode, true);
                        }
                    }
                }
            }

            if (contact == null) {
                return;
            }

            // The entry's profile decides first. setState runs before the isReady check, so an
            // inactive manager still tracks the latest value and does not replay it once it
            // becomes active.
            List<PttButton> events = btn.getProfile().getMatchingDevices(state, contact, wrapper.getDevice(), btn);
            btn.setState(state);
            if (!BleButtonManager.this.isReady()) {
                return;
            }

            // A non-null list, even an empty one, means the profile handled the value, and the
            // mode fallback below is skipped. While adding, only Ptt1, Ptt2 and Sos events are
            // passed on.
            if (events != null) {
                if (events.isEmpty()) {
                    AppGlobals.getLogSink().info("(BLE) Gatt characteristic change ignored for " + address + " (" + name + ") - filtered by the profile");
                } else {
                    AppGlobals.getLogSink().info("(BLE) Gatt characteristic change handled for " + address + " (" + name + ") - processed by the profile");
                    for(PttButton event : events) {
                        ButtonKind eventKind = event.getKind();
                        if (!adding || eventKind == kind || eventKind == ButtonKind.Ptt2 || eventKind == ButtonKind.Sos) {
                            dispatcher.consumeKey(event, null);
                        }
                    }
                }
                return;
            }

            // Fallback by contact mode ordinal. For ordinal 1, states 0 and 48 are releases and
            // anything else is a press: 16 sends PRESSED, 48 sends RELEASED, and a release while
            // adding is dropped. Ordinals 2 and 3 send a RELEASED event for every change, and
            // other ordinals send nothing.
            int ordinal = contact.getMode().ordinal();
            if (ordinal == 1) {
                if (state != 0 && state != 48) {
                    AppGlobals.getLogSink().info("(BLE) Button pressed for " + address + " (" + name + ")");
                    dispatcher.consumeKey(new PressInfo(contact, ButtonState.PRESSED, kind, 0, btn), null);
                } else {
                    AppGlobals.getLogSink().info("(BLE) Button released for " + address + " (" + name + ")");
                    if (adding) {
                        AppGlobals.getLogSink().warn("(BLE) Gatt characteristic change ignored for " + address + " (" + name + ") - release without press while adding");
                    } else {
                        dispatcher.consumeKey(new PressInfo(contact, released, kind, 0, btn), null);
                    }
                }
            } else if (ordinal == 2) {
                AppGlobals.getLogSink().info("(BLE) Button toggled for " + address + " (" + name + ")");
                dispatcher.consumeKey(new PressInfo(contact, released, kind, 0, btn), null);
            } else if (ordinal == 3) {
                AppGlobals.getLogSink().info("(BLE) Button handled for " + address + " (" + name + ")");
                dispatcher.consumeKey(new PressInfo(contact, released, kind, 0, btn), null);
            }
        }

        @Override
        public final void onCharacteristicRead(@Nullable final BluetoothGatt gatt, @Nullable final BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            if (gatt != null && characteristic != null) {
                BleButtonManager.getHandler(BleButtonManager.this).post(new SafeRunnable() {
                    @Override
                    public final void doWork() {
                        BleButtonManager.getCommandQueue(BleButtonManager.this).runNext();
                        if (characteristic.getUuid().toString().equalsIgnoreCase("00002A19-0000-1000-8000-00805F9B34FB")) {
                            // battery level update
                            BluetoothDeviceWrapper wrapper = new BluetoothDeviceWrapper(gatt.getDevice());
                            String address = wrapper.getAddress();
                            String name = wrapper.getName();

                            int v;
                            try {
                                v = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                            } catch (Throwable err) {
                                AppGlobals.getLogSink().error("(BLE) Failed to read battery level update for " + address + " (" + name + ")", err);
                                return;
                            }

                            synchronized(BleButtonManager.this.batteryLevels) {
                                BleButtonManager.this.batteryLevels.put(gatt.getDevice(), v);
                            }

                            AppGlobals.getLogSink().info("(BLE) Battery level update for " + address + " (" + name + ") - battery level: " + v);
                            BleButtonManager.getHandler(BleButtonManager.this).post(new BatteryLevelUpdate(BleButtonManager.this, address));
                        }

                    }
                });
                return;
            }

            AppGlobals.getLogSink().warn("(BLE) Gatt characteristic read ignored - null gatt or characteristic");
        }

        @Override
        public final void onCharacteristicWrite(@Nullable BluetoothGatt gatt, @Nullable BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            BleButtonManager.getHandler(BleButtonManager.this).post(new SafeRunnable() {
                @Override
                public final void doWork() {
                    BleButtonManager.getCommandQueue(BleButtonManager.this).runNext();
                }
            });
        }

        @Override
        public final void onConnectionStateChange(@Nullable final BluetoothGatt gatt, int status, final int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            if (gatt == null) {
                AppGlobals.getLogSink().warn("(BLE) Gatt connection change ignored - null gatt");
            } else {
                BluetoothDeviceWrapper wrapper = new BluetoothDeviceWrapper(gatt.getDevice());
                final String address = wrapper.getAddress();
                final String name = wrapper.getName();
                String state = "unknown State";
                if (newState == BluetoothProfile.STATE_DISCONNECTING) {
                    state = "disconnecting";
                } else if (newState == BluetoothProfile.STATE_CONNECTED) {
                    state = "connected";
                } else if (newState == BluetoothProfile.STATE_CONNECTING) {
                    state = "connecting";
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    state = "disconnected";
                }

                AppGlobals.getLogSink().info("(BLE) Gatt connection changed for " + address + " (" + name + ") state: " + newState + " (" + state + ")");
                BleButtonManager.getHandler(BleButtonManager.this).post(new SafeRunnable() {
                    @Override
                    public final void doWork() {
                        BleConnection connection = BleButtonManager.getConnectionForGatt(BleButtonManager.this, gatt);
                        // On connect, listeners get onCharacteristicChanged with address and name.
                        // Service discovery starts only when the stored state was not already
                        // CONNECTED, so a repeated connected callback does not discover again. The
                        // retry count is reset either way, so a device that reconnects gets a
                        // fresh set of attempts.
                        if (newState == BluetoothProfile.STATE_CONNECTED) {
                            if (connection == null) {
                                return;
                            }

                            synchronized(BleButtonManager.getListeners(BleButtonManager.this)) {
                                Iterator it = BleButtonManager.getListeners(BleButtonManager.this).iterator();

                                while (it.hasNext()) {
                                    DeviceCallback listener = (DeviceCallback) it.next();
                                    listener.onCharacteristicChanged(address, name);
                                }
                            }

                            int oldState = connection.getState();
                            connection.setState(newState);

                            if (oldState == BluetoothProfile.STATE_CONNECTED) {
                                AppGlobals.getLogSink().info("(BLE) Not discovering services for " + address + " (" + name + ")");
                            } else {
                                if (gatt.discoverServices()) {
                                    AppGlobals.getLogSink().info("(BLE) Discovering services for " + address + " (" + name + ")");
                                } else {
                                    AppGlobals.getLogSink().warn("(BLE) Failed to discover services for " + address + " (" + name + ")");
                                }
                                AppState.getPttButtons().findUser(gatt.getDevice().getAddress());
                            }
                            connection.resetRetryCount();
                        } else {
                            // previousState stays 0 when there is no connection entry, which also
                            // skips the listener notification below.
                            int previousState = 0;
                            if (connection != null) {
                                previousState = connection.getState();
                                connection.setState(newState);
                            }

                            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                                // A device put on hold by disconnectDevice with putOnHold (forget,
                                // close, getConnectionForGatt) is expected to drop. It leaves the
                                // hold set here and nothing else happens.
                                boolean deviceSuppressed;
                                synchronized(BleButtonManager.this.suppressedDevices) {
                                    deviceSuppressed = BleButtonManager.this.suppressedDevices.remove(wrapper.getDevice());
                                }

                                if (deviceSuppressed) {
                                    AppGlobals.getLogSink().info("(BLE) Disconnected from " + address + " (" + name + ")");
                                    return;
                                }

                                if (connection != null) {
                                    // Reconnects while the returned count stays below 5. The
                                    // connection is dropped first and then reopened with
                                    // autoConnect true, reusing the BleConnection still in the
                                    // map.
                                    int retryCount = connection.incrementRetryCount();
                                    // Example: if incrementRetryCount returns 1, 2, 3 and 4 on
                                    // successive drops, those four drops reconnect and are logged
                                    // as 1/4 to 4/4. A returned 5 or more only logs.
                                    if (retryCount < 5) {
                                        AppGlobals.getLogSink().info("(BLE) Detected an unexpected device disconnect for " + address + " (" + name + ") - reconnect attempt " + retryCount + "/" + 4);
                                        BleButtonManager.disconnectFromCallback(BleButtonManager.this, wrapper.getDevice());
                                        BleButtonManager.connectFromCallback(BleButtonManager.this, wrapper.getDevice(), true);
                                    } else {
                                        AppGlobals.getLogSink().info("(BLE) Detected an unexpected device disconnect for " + address + " (" + name + ") - reconnect attempts exhausted");
                                    }
                                }

                                // Listeners get onCharacteristicRead with address and name only
                                // when a connection entry with a nonzero stored state existed, so
                                // a device that never got a state does not notify.
                                if (previousState != 0) {
                                    synchronized(BleButtonManager.getListeners(BleButtonManager.this)) {
                                        Iterator it = BleButtonManager.getListeners(BleButtonManager.this).iterator();

                                        while (it.hasNext()) {
                                            DeviceCallback listener = (DeviceCallback) it.next();
                                            listener.onCharacteristicRead(address, name);
                                        }
                                    }

                                    AppState.getPttButtons().findUser(gatt.getDevice().getAddress());
                                }
                            }
                        }
                    }
                });
            }
        }

        @Override
        public final void onDescriptorRead(@Nullable BluetoothGatt gatt, @Nullable BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorRead(gatt, descriptor, status);
            BleButtonManager.getHandler(BleButtonManager.this).post(new SafeRunnable() {
                @Override
                public final void doWork() {
                    BleButtonManager.getCommandQueue(BleButtonManager.this).runNext();
                }
            });
        }

        @Override
        public final void onDescriptorWrite(@Nullable BluetoothGatt gatt, @Nullable BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            BleButtonManager.getHandler(BleButtonManager.this).post(new SafeRunnable() {
                @Override
                public final void doWork() {
                    BleButtonManager.getCommandQueue(BleButtonManager.this).runNext();
                }
            });
        }

        @Override
        public final void onReadRemoteRssi(@Nullable final BluetoothGatt gatt, final int rssi, final int status) {
            super.onReadRemoteRssi(gatt, rssi, status);
            if (gatt == null) {
                AppGlobals.getLogSink().warn("(BLE) Gatt characteristic change ignored - null gatt");
            } else {
                BleButtonManager.getHandler(BleButtonManager.this).post(new SafeRunnable() {
                    @Override
                    public final void doWork() {
                        if (status != 0) {
                            return;
                        }

                        if (!BleButtonManager.this.storeRssi(gatt.getDevice(), rssi)) {
                            return;
                        }

                        BluetoothDeviceWrapper wrapper = new BluetoothDeviceWrapper(gatt.getDevice());
                        String address = wrapper.getAddress();
                        String name = wrapper.getName();
                        AppGlobals.getLogSink().info("(BLE) RSSI update for " + address + " (" + name + ") - rssi: " + rssi);
                        BleButtonManager.getHandler(BleButtonManager.this).post(new RssiUpdate(BleButtonManager.this, address));
                    }
                });
            }
        }

        @Override
        public final void onServicesDiscovered(@Nullable final BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            if (gatt == null) {
                AppGlobals.getLogSink().warn("(BLE) Gatt services discovered - null gatt");
            } else {
                BluetoothDeviceWrapper wrapper = new BluetoothDeviceWrapper(gatt.getDevice());
                final String address = wrapper.getAddress();
                final String name = wrapper.getName();
                AppGlobals.getLogSink().info("(BLE) Gatt services discovered for " + address + " (" + name + ")");

                BleButtonManager.getHandler(BleButtonManager.this).post(new SafeRunnable() {
                    @Override
                    public final void doWork() {

                        BleConnection connection = BleButtonManager.getConnectionForGatt(BleButtonManager.this, gatt);
                        if (connection == null) {
                            return;
                        }

                        BluetoothGattCharacteristic characteristic = null;
                        BluetoothDeviceInfo btn = BleButtonManager.findButtonForGatt(BleButtonManager.this, gatt);
                        if (btn != null) {
                            BluetoothGattService service = GattUtils.findService(gatt, btn.getUuid());
                            if (service != null) {
                                characteristic = GattUtils.findCharacteristic(service, btn.getAddress());
                            }
                        }

                        if (characteristic != null) {
                            AppGlobals.getLogSink().info("(BLE) Gatt characteristic found for " + address + " (" + name + ")");
                            BleButtonManager.getCommandQueue(BleButtonManager.this).enableNotification(gatt, characteristic);
                            BleButtonManager.releaseGattFor(BleButtonManager.this, gatt);
                        } else {
                            AppGlobals.getLogSink().warn("(BLE) Gatt characteristic not found for " + address + " (" + name + ")");
                            String add = gatt.getDevice().getAddress();
                            BleButtonManager.this.forget(add);
                        }
                    }
                });
            }
        }

        GattCallback() {
        }
    }

}
