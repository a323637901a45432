package app.buttons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowBluetoothDevice;
import io.reactivex.rxjava3.observers.TestObserver;

import app.buttons2.BluetoothButton;
import app.chat.AppServices;
import app.chat.SessionManager;
import app.core2.AppState;
import codec.Encoder;
import com.seldezo.platform.audio.EncoderBase;
import com.ibnux.banten.R;
import com.seldezo.ui.AddPttButtonActivity;
import com.seldezo.ui.PlayedAudio;
import com.seldezo.ui.PttButtonsActivity;
import com.seldezo.ui.SignedInApp;
import com.seldezo.ui.Svc;
import stubs.server.LtPeer;
import stubs.server.StandIns;

/**
 * A paired SPP (Bluetooth serial) PTT button, saved as the add-button screen saves it: once Svc
 * runs, the app connects its serial port, and the key commands it sends reach the talk logic.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SppButtonTest.ShadowSppDevice.class, PlayedAudio.class})
public class SppButtonTest {
    private static final String ADDRESS = "00:11:22:33:44:55";

    /** The button's serial port: the socket the app opens to the device. */
    @Implements(BluetoothDevice.class)
    public static class ShadowSppDevice extends ShadowBluetoothDevice {
        static BluetoothSocket socket;

        @Implementation
        protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) {
            return socket;
        }
    }

    private StandIns standIns;
    private ServiceController<Svc> svc;

    @Before
    public void setUp() throws Exception {
        SignedInApp.freshButtonManager();
        ShadowSppDevice.socket = Shadow.newInstanceOf(BluetoothSocket.class);
    }

    @After
    public void tearDown() {
        ShadowAudioRecord.clearSource();
        if (svc != null) {
            svc.destroy();
        }
        // The button's link ends with the test.
        AppState.getSppClient().reset();
        AppState.getClient().signOut();
        if (standIns != null) {
            standIns.stop();
        }
    }

    /** Signs alice in with bob as her contact, pairs the button and starts Svc. */
    private SessionManager signInWithButton(String deviceName) throws Exception {
        SessionManager client = signInPaired(deviceName);
        AppState.getPttButtons().isButtonActive(
                BluetoothButton.create(ADDRESS, deviceName, TalkMode.HOLD_TO_TALK, true));
        svc = Robolectric.buildService(Svc.class).create();
        SignedInApp.waitFor(() -> AppState.getSppClient().hasDevice(ADDRESS));
        return client;
    }

    /** Signs alice in with bob as her contact and pairs the button with the device. */
    private SessionManager signInPaired(String deviceName) throws Exception {
        standIns = SignedInApp.aliceWithBob();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName(deviceName);
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_CLASSIC);
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        return AppState.getClient();
    }

    /**
     * PTT buttons, Add, with the button paired but not saved: the add screen opens its serial
     * port, its press there saves it and closes the screen, and a later press talks.
     */
    @Test
    public void pressOnTheAddScreenSavesTheButton() throws Exception {
        ShadowAudioRecord.setSource(new SignedInApp.Speech());
        SessionManager client = signInPaired("PTT Button");
        svc = Robolectric.buildService(Svc.class).create();
        ActivityController<PttButtonsActivity> list = Robolectric.buildActivity(PttButtonsActivity.class).setup();
        list.get().findViewById(R.id.fab).performClick();
        ActivityController<AddPttButtonActivity> add = Robolectric.buildActivity(AddPttButtonActivity.class,
                shadowOf(list.get()).getNextStartedActivity()).setup();
        SignedInApp.waitFor(() -> AppState.getSppClient().hasDevice(ADDRESS));
        send("+PTT=P\r\n");
        send("+PTT=R\r\n");
        SignedInApp.waitFor(() -> add.get().isFinishing());
        add.pause().stop().destroy();
        list.pause().stop().destroy();
        assertTrue(AppState.getPttButtons().findByAddress(ADDRESS) != null);
        try (LtPeer bob = LtPeer.signIn(standIns.ltPort(), "bob", "secret-b")) {
            SignedInApp.selectContact(client, "bob");
            send("+PTT=P\r\n");
            String id = String.valueOf(SignedInApp.awaitOn(bob, "message").get("message_id"));
            send("+PTT=R\r\n");
            assertEquals(id, String.valueOf(SignedInApp.awaitOn(bob, "end_message").get("message_id")));
        }
    }

    /** The button sends a command; the app's read takes it before the next one comes. */
    private static void send(String command) throws IOException {
        shadowOf(ShadowSppDevice.socket).getInputStreamFeeder().write(command.getBytes(StandardCharsets.UTF_8));
        SignedInApp.waitFor(() -> {
            try {
                return ShadowSppDevice.socket.getInputStream().available() == 0;
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        });
    }

    /** The button's opened link reaches the SPP client's listeners as connected. */
    @Test
    public void openedLinkIsReportedAsConnected() throws Exception {
        signInPaired("PTT Button");
        TestObserver<Boolean> seen = new StatusButton(ADDRESS, AppState.getSppClient()).observeConnected().test();
        AppState.getPttButtons().isButtonActive(
                BluetoothButton.create(ADDRESS, "PTT Button", TalkMode.HOLD_TO_TALK, true));
        svc = Robolectric.buildService(Svc.class).create();
        SignedInApp.waitFor(() -> seen.values().contains(true));
        seen.dispose();
    }

    @Test
    public void pttKeyTalksToTheSelectedContact() throws Exception {
        ShadowAudioRecord.setSource(new SignedInApp.Speech());
        SessionManager client = signInWithButton("PTT Button");
        try (LtPeer bob = LtPeer.signIn(standIns.ltPort(), "bob", "secret-b")) {
            SignedInApp.selectContact(client, "bob");
            send("+PTT=P\r\n");
            Map<String, Object> message = SignedInApp.awaitOn(bob, "message");
            String id = String.valueOf(message.get("message_id"));
            SignedInApp.waitFor(() -> bob.packetsOf(id).size() >= 3);
            send("+PTT=R\r\n");
            assertEquals(id, String.valueOf(SignedInApp.awaitOn(bob, "end_message").get("message_id")));
        }
    }

    /**
     * Bob sends alice a short voice message (silence coded in AMR), which plays to its end; what
     * was played is then cleared.
     */
    public static void voiceFromBob(SessionManager client, LtPeer bob) throws Exception {
        Encoder amr = AppServices.getCodec().createEncoder(2, null);
        amr.startEncoder(0, false);
        int packetMs = ((EncoderBase) amr).getPacketRate();
        int n = amr.getFormat().getSampleRate() * packetMs / 1000;
        List<byte[]> packets = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            amr.encode(new short[n]);
            packets.add(amr.getData());
        }
        bob.sendVoice("alice", 4321, "amr", packetMs, packets);
        SignedInApp.waitFor(() -> client.getGroupManager().getActiveIncoming() != null);
        bob.endVoice("alice", 4321, packets.size());
        SignedInApp.waitFor(() -> client.getGroupManager().getActiveIncoming() == null);
        assertTrue(PlayedAudio.played(8000).length > 0);
        PlayedAudio.clear();
    }

    /** The replay key of a BluSkye button (+PTTS): the voice message bob sent plays again. */
    @Test
    public void replayKeyPlaysTheLastMessageAgain() throws Exception {
        SessionManager client = signInWithButton("Stone Mountain BluSkye PTT");
        SignedInApp.waitFor(() -> client.getContacts().findUser("bob") != null);
        try (LtPeer bob = LtPeer.signIn(standIns.ltPort(), "bob", "secret-b")) {
            voiceFromBob(client, bob);
            send("+PTTS=P\r\n");
            send("+PTTS=R\r\n");
            SignedInApp.waitFor(() -> PlayedAudio.played(8000).length > 0);
        }
    }
}
