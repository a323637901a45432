package emergency;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

import app.channel.Channel2;
import app.buttons.ButtonOrigin;
import app.chat.SessionManager;
import app.controls.ButtonType;
import app.core2.AppState;
import app.message.CallManager;
import com.seldezo.ui.MainActivity;
import com.seldezo.ui.SignedInApp;
import stubs.server.LtPeer;
import stubs.server.StandIns;

/**
 * Emergency mode: after a talk and a text to the emergency channel, a press of the screen's
 * emergency button, the countdown's send, then the exit dialog's end; the start, the alert and
 * the voice message that follow it and the end reach the other member of the channel.
 */
@RunWith(RobolectricTestRunner.class)
public class EmergencyTest {
    private StandIns standIns;
    private LtPeer bob;
    private SessionManager client;

    @After
    public void tearDown() {
        ShadowAudioRecord.clearSource();
        bob.close();
        client.signOut();
        standIns.stop();
    }

    @Test
    public void startAndEndReachTheChannel() throws Exception {
        ShadowAudioRecord.setSource(new SignedInApp.Speech());
        standIns = SignedInApp.start("alice", "secret-a", "bob", "secret-b");
        standIns.lt().addChannel("sos", "bob", false, List.of("bob"));
        // The emergency channel, as the account's network sets it.
        standIns.lt().setting("alice", "emergencyButtonChannelName", "sos");
        bob = LtPeer.signIn(standIns.ltPort(), "bob", "secret-b");
        SignedInApp.waitFor(AppState::isReady);
        client = SignedInApp.signIn("alice", "secret-a");
        Channel2 sos = SignedInApp.connectChannel(client, "sos");
        EmergencyManager emergency = client.getEmergencyManager();
        // A talk to the channel first: its key stays for the text and the emergency that follow.
        CallManager talk = AppState.getMessaging();
        talk.startFrom(ButtonOrigin.Screen, AppState.getPttButtons().getSettings(), sos, null, null);
        String first = String.valueOf(bob.await("message", 10000).get("message_id"));
        SignedInApp.waitFor(() -> bob.packetsOf(first).size() >= 5);
        talk.end();
        assertNotNull(bob.await("end_message", 10000));
        client.sendChannelText(sos, "after the talk", null);
        assertEquals("after the talk", bob.await("channel_text_message", 10000).get("message"));

        emergency.handleButton(ButtonType.SCREEN, null);
        SignedInApp.waitFor(emergency::isCountdownActive);
        emergency.activate(EmergencyTrigger.SEND);
        Map<String, Object> start = bob.await("emergency_start", 10000);
        assertEquals("alice", start.get("author"));
        // Its alert and its voice message follow the start.
        assertNotNull(bob.await("channel_alert", 10000));
        String voice = String.valueOf(bob.await(c -> "message".equals(c.get("command"))
                && !first.equals(String.valueOf(c.get("message_id"))), 10000).get("message_id"));
        SignedInApp.waitFor(() -> bob.packetsOf(voice).size() >= 5);

        emergency.endEmergency(ExitReason.EXIT, null, null, null, false);
        assertEquals(start.get("emergency_id"), bob.await("emergency_end", 10000).get("emergency_id"));
    }

    /** A location sent during an emergency goes to the channel with the emergency's id. */
    @Test
    public void emergencyLocationCarriesItsId() throws Exception {
        standIns = SignedInApp.start("alice", "secret-a", "bob", "secret-b");
        bob = SignedInApp.sosWithBob(standIns);
        client = AppState.getClient();
        MainActivity.sendLocation(client.getContactList().findChannel("sos"), 52.5163, 13.3777, null, 8, "e1");
        assertEquals("e1", bob.await("send_location", 10000).get("emergency_id"));
    }

    /** Another member's emergency on the emergency channel is tracked until he ends it. */
    @Test
    public void othersEmergencyIsTrackedUntilItEnds() throws Exception {
        standIns = SignedInApp.start("alice", "secret-a", "bob", "secret-b");
        bob = SignedInApp.sosWithBob(standIns);
        client = AppState.getClient();
        Channel2 sos = client.getContactList().findChannel("sos");
        EmergencyManager emergency = client.getEmergencyManager();

        bob.command(Map.of("command", "emergency_start", "to", "sos", "emergency_id", "e1"));
        SignedInApp.waitFor(() -> emergency.hasEmergencyFrom(sos));
        assertEquals("bob", emergency.getEmergencies().get(0).getChannelUser().getName());
        bob.command(Map.of("command", "emergency_end", "to", "sos", "emergency_id", "e1"));
        SignedInApp.waitFor(() -> emergency.getEmergencies().isEmpty());
    }
}
