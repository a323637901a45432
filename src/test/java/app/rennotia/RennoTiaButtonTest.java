package app.rennotia;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioRecord;

import app.buttons2.RennoTiaButton;
import app.chat.AppServices;
import app.chat.SessionManager;
import app.core2.AppState;
import com.seldezo.ui.SignedInApp;
import com.seldezo.ui.Svc;
import stubs.server.LtPeer;
import stubs.server.StandIns;

/**
 * The vendor headset's button, saved as a RennoTia button: once Svc runs, the app connects the
 * headset through its SDK, and holding the button talks to the selected contact.
 */
@RunWith(RobolectricTestRunner.class)
public class RennoTiaButtonTest {
    private static final String ADDRESS = "00:0A:0B:0C:0D:0E";

    private StandIns standIns;
    private ServiceController<Svc> svc;

    @Before
    public void setUp() throws Exception {
        SignedInApp.freshButtonManager();
    }

    @After
    public void tearDown() {
        ShadowAudioRecord.clearSource();
        // The controller stays in AppServices until the next test's client replaces it.
        AppServices.getCache().disconnect();
        AppServices.getCache().clear();
        if (svc != null) {
            svc.destroy();
        }
        AppState.getClient().signOut();
        if (standIns != null) {
            standIns.stop();
        }
    }

    /** The headset reports a button event as the Bluetooth stack hands a vendor event to the app. */
    private static void button(BluetoothDevice device, String event) {
        AppState.getContext().sendBroadcast(new Intent(BluetoothHeadset.ACTION_VENDOR_SPECIFIC_HEADSET_EVENT)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothHeadset.EXTRA_VENDOR_SPECIFIC_HEADSET_EVENT_CMD, "+ANDROID")
                .putExtra(BluetoothHeadset.EXTRA_VENDOR_SPECIFIC_HEADSET_EVENT_ARGS, new Object[] {"BP", event, 0}));
    }

    @Test
    public void holdingTheHeadsetButtonTalksToTheSelectedContact() throws Exception {
        ShadowAudioRecord.setSource(new SignedInApp.Speech());
        standIns = SignedInApp.aliceWithBob();
        SessionManager client = AppState.getClient();
        // The headset is connected to the phone over the headset profile.
        shadowOf((Application) AppState.getContext()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName("B450-XT");
        BluetoothHeadset profile = Shadow.newInstanceOf(BluetoothHeadset.class);
        shadowOf(profile).addConnectedDevice(device);
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, profile);
        AppState.getPttButtons().isButtonActive(new RennoTiaButton("RennoTia0", "RennoTia", true));
        svc = Robolectric.buildService(Svc.class).create();
        SignedInApp.waitFor(() -> AppServices.getCache().isConnected());

        try (LtPeer bob = LtPeer.signIn(standIns.ltPort(), "bob", "secret-b")) {
            SignedInApp.selectContact(client, "bob");
            button(device, "DOWN");
            String id = String.valueOf(SignedInApp.awaitOn(bob, "message").get("message_id"));
            button(device, "UP");
            assertEquals(id, String.valueOf(SignedInApp.awaitOn(bob, "end_message").get("message_id")));
        }
    }
}
