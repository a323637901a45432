package app.bluetooth;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.buttons.ButtonBinding;
import kotlin.jvm.functions.Function1;

/**
 * The classic Bluetooth (SPP) PTT button manager.
 */
public interface ConnectionManager {
    /** The audio side: told when a paired button's link opens or closes. */
    interface Session {
        void onOpened();

        void onClosed();

        @Nullable
        BleConnection getConnection();

        /** Which addresses count as paired buttons; null lets every address count. */
        @Nullable
        DeviceFilter getDeviceFilter();

        /** True when a link's read failure should be retried after 1 s instead of backing off. */
        boolean hasFastReconnect();

        void onConnectTimeout();

        void onSettingsPending();

        void onReconnectRequested();

        void onBluetoothStateChanged();

        void onCallStarted();
    }

    interface DeviceFilter {
        boolean allows(@Nullable String address);
    }

    void attach(Session session);

    /** Connects to the device with this address, unless a session already runs. */
    void setDeviceName(String address);

    /** Stops the session of the device with this address. */
    void setDeviceAddress(String address);

    void onDeviceConnected(boolean connected, @Nullable String address);

    void notifyError(boolean state, @Nullable String address);

    @NonNull
    DeviceInfo[] getDevices(boolean checkForDual);

    boolean hasDevice(String address);

    void reset();

    void addCallback(@NonNull ScanCallback callback);

    void removeCallback(@NonNull ScanCallback callback);

    void setFilter(@NonNull Function1<ButtonBinding, Boolean> filter);
}
