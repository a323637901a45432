package app.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Map;
import java.util.UUID;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;

import app.buttons.TalkMode;
import app.buttons2.BluetoothLeButton;
import app.chat.SessionManager;
import app.contacts.model.Contact;
import app.core2.AppState;
import app.core2.BleButtonManager;
import com.seldezo.ui.SignedInApp;
import com.seldezo.ui.Svc;
import stubs.server.LtPeer;
import stubs.server.StandIns;

/**
 * A saved BLE PTT button: once Svc runs, the app connects it over GATT, finds its button
 * characteristic (as the app's list of known buttons names it) and turns on its notifications; a
 * notification with the PTT bit talks to the selected contact, and one without it ends the talk.
 */
@RunWith(RobolectricTestRunner.class)
public class BleButtonTest {
    private static final String ADDRESS = "C0:FF:EE:00:00:01";

    private StandIns standIns;
    private ServiceController<Svc> svc;

    @Before
    public void setUp() throws Exception {
        SignedInApp.freshButtonManager();
    }

    @After
    public void tearDown() {
        ShadowAudioRecord.clearSource();
        if (svc != null) {
            svc.destroy();
        }
        AppState.getClient().signOut();
        if (standIns != null) {
            standIns.stop();
        }
    }

    @Test
    public void buttonNotificationTalksToTheSelectedContact() throws Exception {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                try {
                    Thread.sleep(size / 16L);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
        standIns = SignedInApp.start("alice", "secret-a", "bob", "secret-b");
        standIns.lt().addContacts("alice", "bob");
        SessionManager client = SignedInApp.signIn("alice", "secret-a");
        client.addContact("bob", true, null, true, true, null);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName("PTT Button");
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_LE);
        AppState.getPttButtons().isButtonActive(new BluetoothLeButton(ADDRESS, "PTT Button", TalkMode.HOLD_TO_TALK, true));
        svc = Robolectric.buildService(Svc.class).create();
        SignedInApp.waitFor(() -> !shadowOf(device).getBluetoothGatts().isEmpty());

        // The button's service and characteristic, as the app's list of known buttons names them.
        BluetoothDeviceInfo known = ((BleButtonManager) AppState.getConnection()).getButton("PTT Button");
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(known.getUuid()), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic keys = new BluetoothGattCharacteristic(UUID.fromString(GattUtils.normalizeUuid(known.getAddress())),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        service.addCharacteristic(keys);
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        shadowOf(gatt).addDiscoverableService(service);
        // The button lets the app subscribe to its key reports.
        shadowOf(gatt).allowCharacteristicNotification(keys);
        shadowOf(gatt).notifyConnection(ADDRESS);
        SignedInApp.waitFor(() -> true);

        try (LtPeer bob = LtPeer.signIn(standIns.ltPort(), "bob", "secret-b")) {
            SignedInApp.waitFor(() -> {
                Contact c = client.getContacts().findUser("bob");
                return c != null && !c.getMessages().isEmpty();
            });
            assertTrue(client.selectContact(client.getContacts().findUser("bob")));
            keys.setValue(new byte[] {1});
            shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, keys);
            String id = String.valueOf(awaitOn(bob, "message").get("message_id"));
            keys.setValue(new byte[] {0});
            shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, keys);
            assertEquals(id, String.valueOf(awaitOn(bob, "end_message").get("message_id")));
        }
    }

    /** Runs the main looper (the button's events reach it from the GATT callback) until bob gets the command. */
    private static Map<String, Object> awaitOn(LtPeer peer, String command) throws InterruptedException {
        SignedInApp.waitFor(() -> {
            try {
                return peer.await(command, 0) != null;
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        return peer.await(command, 0);
    }
}
