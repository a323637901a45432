package app.bluetooth;

import java.util.UUID;

public final class GattUuids {
    /** Client Characteristic Configuration descriptor (0x2902). */
    public static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private GattUuids() {
    }
}
