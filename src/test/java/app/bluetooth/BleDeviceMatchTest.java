package app.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothGattService;

import java.util.Arrays;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Known BLE PTT buttons: matched by address and by their button service, never by the battery service. */
@RunWith(RobolectricTestRunner.class)
public class BleDeviceMatchTest {
    private static final String BUTTON_SERVICE = "127FACE1-CB21-11E5-93D0-0002A5D5C51B";

    private static BluetoothDeviceInfo info(String uuid, String address) {
        return new BluetoothDeviceInfo("PTT Button", null, uuid, address, 0, true, true, true,
            (state, button, device, le) -> null);
    }

    private static BluetoothGattService service(String uuid) {
        return new BluetoothGattService(UUID.fromString(uuid), BluetoothGattService.SERVICE_TYPE_PRIMARY);
    }

    @Test
    public void shortUuidsExpandToTheBaseUuid() {
        assertEquals("0000180F-0000-1000-8000-00805F9B34FB", GattUtils.normalizeUuid("0x180F"));
        assertEquals("0000FFE0-0000-1000-8000-00805F9B34FB", GattUtils.normalizeUuid("FFE0"));
        assertEquals(BUTTON_SERVICE, GattUtils.normalizeUuid(BUTTON_SERVICE));
        assertNull(GattUtils.normalizeUuid(null));
    }

    @Test
    public void servicesMatchIgnoringCaseButNotTheBatteryService() {
        BluetoothGattService battery = service("0000180f-0000-1000-8000-00805f9b34fb");
        BluetoothGattService button = service(BUTTON_SERVICE.toLowerCase());
        assertTrue(info(BUTTON_SERVICE, "AA:BB").isCustomService());
        assertTrue(info(BUTTON_SERVICE, "AA:BB").hasMatchingService(Arrays.asList(battery, button)));
        assertFalse(info(BUTTON_SERVICE, "AA:BB").hasMatchingService(Arrays.asList(battery)));
        assertFalse(info("0x180F", "AA:BB").hasMatchingService(Arrays.asList(battery)));
        assertTrue(info("0xFFE0", "AA:BB").hasMatchingService(Arrays.asList(battery, service("0000ffe0-0000-1000-8000-00805f9b34fb"))));
    }

    @Test
    public void addressesMatchIgnoringCase() {
        BluetoothDeviceInfo d = info(BUTTON_SERVICE, "AA:BB:CC:DD:EE:FF");
        assertTrue(d.matchesAddress("aa:bb:cc:dd:ee:ff"));
        assertFalse(d.matchesAddress(""));
        assertFalse(d.matchesAddress(null));
        assertEquals(0, BluetoothDeviceInfo.PrefixComparator.INSTANCE.compare("PTT Button Pro", d));
        assertTrue(BluetoothDeviceInfo.NameComparator.INSTANCE.compare("abc", "ABD") < 0);
    }
}
