/*
 * Stand-in for the headset SDK's core (not in the tree; the headset is a device): connects to a
 * headset over the classic HEADSET profile through the SDK's HeadsetServiceListener, reports
 * vendor headset events (button presses in SDK mode), and has no BLE link. Listeners are called
 * on the main thread.
 */
package com.rennotia.blueparrottsdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CopyOnWriteArrayList;

public final class BPHeadsetImpl implements BPHeadsetApi.InternalHeadset {
    static BPHeadsetImpl instance;

    final Handler handler = new Handler(Looper.getMainLooper());
    final CopyOnWriteArrayList<BPHeadsetApi.HeadsetListener> listeners = new CopyOnWriteArrayList<>();
    BluetoothDevice device;
    BluetoothHeadset headset;
    private final Context context;
    private int state;
    private int connectionState;
    private boolean sdkMode;
    private BroadcastReceiver eventReceiver;

    BPHeadsetImpl(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /** Step of the connection: 2 device found, 3 and 4 BLE, 8 classic. */
    void setState(int state) {
        this.state = state;
    }

    /** 0 disconnected, 1 connecting, 2 connected. */
    void setConnectionState(int connectionState) {
        this.connectionState = connectionState;
    }

    void startClassicSession() {
        setConnectionState(2);
        handler.post(new ConnectedNotifier(this));
    }

    /** Listens for the headset's vendor-specific events before the session starts. */
    static void prepareClassic(BPHeadsetImpl impl) {
        if (impl.eventReceiver != null) {
            return;
        }
        impl.eventReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                BluetoothDevice from = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (from != null && from.equals(impl.device)) {
                    impl.handler.post(new HeadsetEventNotifier(impl));
                    Object[] args = (Object[]) intent.getSerializableExtra(BluetoothHeadset.EXTRA_VENDOR_SPECIFIC_HEADSET_EVENT_ARGS);
                    impl.handler.post(() -> dispatchButton(impl, args));
                }
            }
        };
        IntentFilter filter = new IntentFilter(BluetoothHeadset.ACTION_VENDOR_SPECIFIC_HEADSET_EVENT);
        impl.context.registerReceiver(impl.eventReceiver, filter);
    }

    /**
     * A button event of the headset in SDK mode, sent with the arguments "BP", the event (DOWN,
     * UP, TAP or DOUBLE_TAP) and the button index; the stand-in's own form of the vendor event.
     */
    static void dispatchButton(BPHeadsetImpl impl, Object[] args) {
        if (!impl.sdkMode || args == null || args.length < 3 || !"BP".equals(args[0])) {
            return;
        }
        int index = Integer.parseInt(String.valueOf(args[2]));
        for (BPHeadsetApi.HeadsetListener l : impl.listeners) {
            switch (String.valueOf(args[1])) {
                case "DOWN": l.j(index); break;
                case "UP": l.f(index); break;
                case "TAP": l.p(index); break;
                case "DOUBLE_TAP": l.c(index); break;
                default: break;
            }
        }
    }

    /** No BLE link in the stand-in. */
    static boolean connectBle(BPHeadsetImpl impl, BluetoothDevice device) {
        return false;
    }

    static void startBleConnection(BPHeadsetImpl impl) {
        impl.setConnectionState(0);
        impl.handler.post(new StateTwoNotifier(impl));
    }

    @Override
    public void connect() {
        if (connectionState != 0) {
            return;
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            handler.post(new StateTwoNotifier(this));
            return;
        }
        setConnectionState(1);
        handler.post(new StateOneNotifier(this));
        if (!adapter.getProfileProxy(context, new HeadsetServiceListener(this), BluetoothProfile.HEADSET)) {
            setConnectionState(0);
            handler.post(new StateTwoNotifier(this));
        }
    }

    @Override
    public void disconnect() {
        boolean wasConnected = connectionState != 0;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (headset != null && adapter != null) {
            adapter.closeProfileProxy(BluetoothProfile.HEADSET, headset);
        }
        headset = null;
        if (eventReceiver != null) {
            context.unregisterReceiver(eventReceiver);
            eventReceiver = null;
        }
        setConnectionState(0);
        sdkMode = false;
        if (wasConnected) {
            handler.post(() -> {
                for (BPHeadsetApi.HeadsetListener l : listeners) {
                    l.onDisconnect();
                }
            });
        }
    }

    @Override
    public boolean isConnected() {
        return connectionState == 2;
    }

    @Override
    public boolean isSdkModeEnabled() {
        return sdkMode;
    }

    @Override
    public void enableSdkMode() {
        if (isConnected()) {
            sdkMode = true;
            handler.post(new HeadsetUpdateNotifier(this));
        }
    }

    @Override
    public void addListener(BPHeadsetApi.HeadsetListener listener) {
        listeners.addIfAbsent(listener);
    }

    @Override
    public void removeListener(BPHeadsetApi.HeadsetListener listener) {
        listeners.remove(listener);
    }
}
