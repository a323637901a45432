package app.audio.callbacks;

import androidx.annotation.NonNull;

import app.core.BaseComparator;

/**
 * A wearable audio device that AudioRouteController can route to, known by its address. When
 * one is chosen, incoming voice goes to it instead of the local output.
 */
public class AudioDevice {
    private static final BaseComparator COMPARATOR = new BaseComparator() {
        @Override
        public int compare(Object a, Object b) {
            return ((AudioDevice)a).address.compareTo(((AudioDevice)b).address);
        }
    };

    @NonNull
    private final String address;

    public AudioDevice(@NonNull String address) {
        this.address = address;
    }

    /** Orders devices by address. */
    public static BaseComparator getComparator() {
        return COMPARATOR;
    }

    @NonNull
    public String getAddress() {
        return address;
    }
}
