package app.media;

import app.audio.callbacks.AudioCallbacks;
import app.audio.callbacks.AudioDevice;
import app.bluetooth.BleConnection;
import app.bluetooth.DeviceInfo;

import java.util.List;

/**
 * The audio output that AppServices hands out (set to the AudioRouteController at start). Only
 * the members that its callers use.
 */
public interface MediaSink {

    /** Where audio plays now, in order of priority. */
    enum Route {
        WEARABLE,
        BLUETOOTH,
        EARPIECE,
        SPEAKER
    }

    /** Takes one audio focus hold; posted to the UI thread. */
    void requestFocus();

    /** Gives back one audio focus hold; posted to the UI thread. */
    void abandonFocus();

    /** Takes one route hold; the callback runs once the route is applied (may be null). */
    void acquireRoute(Runnable callback);

    /** Gives back one route hold; the callback runs once the route is released (may be null). */
    void releaseRoute(Runnable callback);

    void acquireMicRef();

    void releaseMicRef();

    void acquireBluetoothRef();

    void releaseBluetoothRef();

    Route getAudioRoute();

    /** Routes to the speaker (true) or the earpiece; turns Bluetooth off and clears any wearable. */
    void setDefaultRoute(boolean speaker);

    boolean isBluetoothConnected();

    void setBluetoothEnabled(boolean value);

    boolean isWiredHeadsetConnected();

    /** The stream the app plays on. */
    int getCallStreamType();

    String getStreamName(int streamType);

    BleConnection getBluetoothController();

    /** Forgets the known devices whose address is not in the list. */
    void pruneDevices(List<String> allowedAddresses);

    void syncDevices();

    /** Connects every paired SPP button, saved or not, until pruneDevices (the add-button screen's wait). */
    void lockDevices();

    DeviceInfo[] getDevices(boolean includeAddress);

    /** Adds the known wearable devices to out. */
    void collectDevices(List<AudioDevice> out);

    /** The chosen wearable device, or null when audio plays locally. */
    AudioDevice getSelectedDevice();

    /** The output that takes local sounds as samples; null while they play on this device. */
    default AudioCallbacks getCallback() {
        return null;
    }

    /** Chooses a known wearable device; an unknown one or null clears the choice. */
    void setSelectedDevice(AudioDevice device);

    /** Number of wearable devices known. */
    int getDeviceCount();

    /** Index of the chosen wearable device, or -1. */
    int getSelectedIndex();

    /** True from a route request until the route is applied. */
    boolean isChanging();

    /** Drops the state subscription and the known devices; on exit. */
    void stop();
}
