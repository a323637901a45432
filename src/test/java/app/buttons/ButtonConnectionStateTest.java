package app.buttons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import app.bluetooth.BleConnection;
import app.bluetooth.BluetoothController;
import app.bluetooth.ConnectionManager;
import app.bluetooth.DeviceCallback;
import app.bluetooth.ScanCallback;
import io.reactivex.rxjava3.observers.TestObserver;

/** PTT button connection states: SPP, BLE and headset buttons follow their device while observed. */
public class ButtonConnectionStateTest {
    private final List<Object> registered = new ArrayList<>();

    @SuppressWarnings("unchecked")
    private <T> T source(Class<T> type, boolean connected) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (p, m, a) -> {
            switch (m.getName()) {
                case "addCallback": case "addListener": registered.add(a[0]); return null;
                case "removeCallback": case "removeListener": registered.remove(a[0]); return null;
                case "hasDevice": case "isPaired": case "isBusy": case "writeValue": return connected;
                default: return null;
            }
        });
    }

    @Test
    public void sppButtonFollowsItsDeviceWhileObserved() {
        StatusButton button = new StatusButton("00:11:22:33:44:55", source(ConnectionManager.class, false));
        TestObserver<Boolean> seen = button.observeConnected().test();
        assertEquals(Collections.singletonList(button), registered);

        ScanCallback callback = (ScanCallback) registered.get(0);
        callback.onScanResult("00:11:22:33:44:55", "PTT", 2);
        callback.onScanResult("AA:BB:CC:DD:EE:FF", "other", 0);
        callback.onScanResult("00:11:22:33:44:55", "PTT", 0);
        seen.assertValues(false, true, false);

        seen.dispose();
        assertTrue(registered.isEmpty());
    }

    @Test
    public void bleButtonReadMeansConnected() {
        UserButton button = new UserButton("C0:FF:EE:00:00:01", source(BluetoothController.class, true));
        TestObserver<Boolean> seen = button.observeConnected().test();
        DeviceCallback callback = (DeviceCallback) registered.get(0);
        callback.onCharacteristicChanged("C0:FF:EE:00:00:01", "x");
        callback.onCharacteristicRead("C0:FF:EE:00:00:01", "x");
        callback.onCharacteristicRead("C0:FF:EE:00:00:02", "x");
        seen.assertValues(true, false, true);
        seen.dispose();
        assertTrue(registered.isEmpty());
    }

    @Test
    public void headsetButtonIgnoresBlockedAddresses() {
        ChannelButton button = new ChannelButton(source(BleConnection.class, true), null,
                Arrays.asList("11:11:11:11:11:11"));
        TestObserver<Boolean> seen = button.observeConnected().test();
        BleConnection.ConnectionListener listener = (BleConnection.ConnectionListener) registered.get(0);
        listener.onStateChanged("11:11:11:11:11:11", BleConnection.State.DISCONNECTED, BleConnection.State.CONNECTED);
        listener.onStateChanged("22:22:22:22:22:22", BleConnection.State.DISCONNECTED, BleConnection.State.CONNECTED);
        listener.onStateChanged("22:22:22:22:22:22", BleConnection.State.CONNECTED, BleConnection.State.CONNECTING);
        seen.assertValues(true, false, true);
    }
}
