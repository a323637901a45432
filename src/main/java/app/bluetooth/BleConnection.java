package app.bluetooth;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * The Bluetooth headset audio link (SCO) as the audio routing sees it.
 */
public interface BleConnection {
    /** Legacy SCO mode setting; the code is the stored setting value. */
    enum Mode {
        AUTO, ON, OFF;

        public static int toCode(@NonNull Mode mode) {
            return mode.ordinal();
        }

        public static int toValue(@NonNull Mode mode) {
            return toCode(mode);
        }
    }

    enum State {
        UNKNOWN, DISCONNECTED, CONNECTING, CONNECTED
    }

    interface ConnectionListener {
        void onStateChanged(@Nullable String address, @NonNull State state, @NonNull State oldState);

        void onConnected(boolean value, @Nullable String address);

        void onDisconnected(boolean value, @Nullable String address);

        void onError();

        void onEnabledChanged(boolean enabled);
    }

    @NonNull
    State getState();

    void setMode(Mode mode);

    void connect();

    void disconnect();

    void addListener(@NonNull ConnectionListener listener);

    void removeListener(@NonNull ConnectionListener listener);

    @Nullable
    String getDeviceName();

    void start();

    void stop();

    boolean isConnected();

    boolean isBusy();

    /** True when the bonded device with this address is an audio device the link can use. */
    boolean writeValue(@Nullable String address);
}
