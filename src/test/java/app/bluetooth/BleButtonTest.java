package app.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.util.UUID;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.widget.TextView;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;

import app.buttons.SppButtonTest;
import app.buttons.TalkMode;
import app.buttons2.BluetoothLeButton;
import app.chat.SessionManager;
import app.core2.AppState;
import app.core2.BleButtonManager;
import app.core2.DeviceInfo2;
import app.language.TextFormatter;
import com.ibnux.banten.R;
import com.seldezo.ui.AddPttButtonActivity;
import com.seldezo.ui.PlayedAudio;
import com.seldezo.ui.PttButtonConfigureActivity;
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
@Config(shadows = PlayedAudio.class)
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

    private SessionManager client;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic keys;
    private BluetoothGattCharacteristic battery;

    /**
     * Signs alice in with bob as her contact and a saved BLE button of the known buttons' list,
     * starts Svc, and lets the app connect the button and subscribe to its key characteristic.
     */
    private void signInWithButton(String name) throws Exception {
        standIns = SignedInApp.aliceWithBob();
        client = AppState.getClient();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName(name);
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_LE);
        AppState.getPttButtons().isButtonActive(new BluetoothLeButton(ADDRESS, name, TalkMode.HOLD_TO_TALK, true));
        svc = Robolectric.buildService(Svc.class).create();
        SignedInApp.waitFor(() -> !shadowOf(device).getBluetoothGatts().isEmpty());

        // The button's service and characteristic, as the app's list of known buttons names them.
        BluetoothDeviceInfo known = ((BleButtonManager) AppState.getConnection()).getButton(name);
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(known.getUuid()), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        keys = new BluetoothGattCharacteristic(UUID.fromString(GattUtils.normalizeUuid(known.getAddress())),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        service.addCharacteristic(keys);
        // Its battery service, at 80 %.
        BluetoothGattService batteryService = new BluetoothGattService(UUID.fromString("0000180F-0000-1000-8000-00805F9B34FB"),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        battery = new BluetoothGattCharacteristic(UUID.fromString("00002A19-0000-1000-8000-00805F9B34FB"),
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        battery.setValue(new byte[] {80});
        batteryService.addCharacteristic(battery);
        gatt = shadowOf(device).getBluetoothGatts().get(0);
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).addDiscoverableService(batteryService);
        // The system reports the button connected.
        shadowOf(AppState.getContext().getSystemService(BluetoothManager.class))
                .addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, device);
        // The button lets the app subscribe to its key reports.
        shadowOf(gatt).allowCharacteristicNotification(keys);
        shadowOf(gatt).notifyConnection(ADDRESS);
        SignedInApp.waitFor(() -> client.getContacts().findUser("bob") != null);
    }

    /** The button notifies its key bits, as the Bluetooth stack hands a notification to the app. */
    private void report(int bits) {
        keys.setValue(new byte[] {(byte) bits});
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, keys);
    }

    @Test
    public void buttonNotificationTalksToTheSelectedContact() throws Exception {
        ShadowAudioRecord.setSource(new SignedInApp.Speech());
        signInWithButton("PTT Button");
        try (LtPeer bob = LtPeer.signIn(standIns.ltPort(), "bob", "secret-b")) {
            SignedInApp.selectContact(client, "bob");
            report(1);
            String id = String.valueOf(SignedInApp.awaitOn(bob, "message").get("message_id"));
            report(0);
            assertEquals(id, String.valueOf(SignedInApp.awaitOn(bob, "end_message").get("message_id")));
        }
    }

    /** A replay button's replay key (bit 4 of its profile): the voice message bob sent plays again. */
    @Test
    public void replayKeyPlaysTheLastMessageAgain() throws Exception {
        signInWithButton("PTT Replay Button");
        try (LtPeer bob = LtPeer.signIn(standIns.ltPort(), "bob", "secret-b")) {
            SppButtonTest.voiceFromBob(client, bob);
            report(4);
            report(0);
            SignedInApp.waitFor(() -> PlayedAudio.played(8000).length > 0);
        }
    }

    /**
     * The button's configure screen shows its battery level, read from its battery service; while
     * the screen is open the level is read again, and a new one shows.
     */
    @Test
    public void configureScreenShowsTheBatteryLevel() throws Exception {
        signInWithButton("PTT Button");
        SignedInApp.waitFor(() -> AppState.getConnection().getBatteryLevel(ADDRESS) != null);
        ActivityController<PttButtonConfigureActivity> screen = Robolectric.buildActivity(PttButtonConfigureActivity.class,
                new Intent(AppState.getContext(), PttButtonConfigureActivity.class).putExtra("buttonId", ADDRESS)).setup();
        TextView level = screen.get().findViewById(R.id.buttonBatteryLevelTextView);
        assertEquals("80%", level.getText().toString());
        battery.setValue(new byte[] {70});
        SignedInApp.waitFor(() -> "70%".equals(level.getText().toString()));
        screen.pause().stop().destroy();
    }

    /**
     * The add-button screen, opened with Bluetooth off, asks to check the device; the user turns
     * Bluetooth on, and the screen, which the BLE manager tells, asks for a BLE button's press.
     */
    @Test
    public void addButtonScreenHearsBluetoothTurnedOn() throws Exception {
        standIns = SignedInApp.start("alice", "secret-a");
        client = SignedInApp.signIn("alice", "secret-a");
        Context context = AppState.getContext();
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        Settings.Secure.putInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(false);
        ActivityController<AddPttButtonActivity> screen = Robolectric.buildActivity(AddPttButtonActivity.class).setup();
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.message);
        TextFormatter text = AppState.getLanguageManager();
        assertEquals(text.lookupString("advanced_ptt_key_waiting_help"), message.getText().toString());
        // The system turns Bluetooth on and says so.
        shadowOf(adapter).setEnabled(true);
        context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, BluetoothAdapter.STATE_TURNING_ON)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        String press = text.lookupString(DeviceInfo2.hasBluetooth() ? "advanced_ptt_key_waiting_description_bluetooth_ble"
                : "advanced_ptt_key_waiting_description_ble");
        SignedInApp.waitFor(() -> press.equals(message.getText().toString()));
        screen.pause().stop().destroy();
    }
}
