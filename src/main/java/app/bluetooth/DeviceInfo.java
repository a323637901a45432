package app.bluetooth;

import androidx.annotation.Nullable;

import java.util.Objects;

/**
 * A paired Bluetooth device: name and address. Equal by both, so a set holds each device once.
 */
public final class DeviceInfo {
    @Nullable private final String name;
    @Nullable private final String address;

    public DeviceInfo(@Nullable String name, @Nullable String address) {
        this.name = name;
        this.address = address;
    }

    @Nullable
    public String getName() {
        return name;
    }

    @Nullable
    public String getAddress() {
        return address;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof DeviceInfo)) return false;
        DeviceInfo other = (DeviceInfo) o;
        return Objects.equals(name, other.name) && Objects.equals(address, other.address);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, address);
    }

    @Override
    public String toString() {
        return address + " " + name;
    }
}
