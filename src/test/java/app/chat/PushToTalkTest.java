package app.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

import app.buttons.ButtonOrigin;
import app.contacts.model.Contact;
import app.core2.AppState;
import app.message.CallManager;
import codec.Encoder;
import com.seldezo.platform.audio.EncoderBase;
import com.seldezo.ui.SignedInApp;
import stubs.server.LtPeer;
import stubs.server.StandIns;

/**
 * Push-to-talk: a talk press on a contact records the microphone (fed from test audio) and sends
 * a voice message that reaches the contact, signed in as a second client, through the stand-in
 * server: the "message" connect, its audio packets and, after the release, its end.
 */
@RunWith(RobolectricTestRunner.class)
public class PushToTalkTest {
    private StandIns standIns;

    @After
    public void tearDown() {
        ShadowAudioRecord.clearSource();
        AppState.getClient().signOut();
        if (standIns != null) {
            standIns.stop();
        }
    }

    @Test
    public void talkPressSendsTheMicrophoneToTheContact() throws Exception {
        ShadowAudioRecord.setSource(new SignedInApp.Speech());
        // Bob is on alice's list, as an accepted invitation puts him.
        standIns = SignedInApp.aliceWithBob();
        SessionManager client = AppState.getClient();
        assertTrue(client.isSignedIn());
        try (LtPeer bob = LtPeer.signIn(standIns.ltPort(), "bob", "secret-b")) {
            // Bob's status reaches alice: he is online with a location.
            SignedInApp.waitFor(() -> {
                Contact c = client.getContacts().findUser("bob");
                return c != null && !c.getMessages().isEmpty();
            });
            Contact contact = client.getContacts().findUser("bob");
            CallManager talk = AppState.getMessaging();
            talk.startFrom(ButtonOrigin.Screen, AppState.getPttButtons().getSettings(), contact, null, null);
            Map<String, Object> message = bob.await("message", 10000);
            assertNotNull("the connect reached bob", message);
            String id = String.valueOf(message.get("message_id"));
            SignedInApp.waitFor(() -> bob.packetsOf(id).size() >= 10);
            talk.end();
            assertNotNull("the end reached bob", bob.await("end_message", 10000));
            assertEquals(id, String.valueOf(bob.await("end_message", 0).get("message_id")));
            List<Integer> packets = bob.packetsOf(id);
            for (int i = 1; i < packets.size(); i++) {
                assertTrue("packets in order: " + packets, packets.get(i) > packets.get(i - 1));
            }
        }
    }

    /** The other way: a voice message the contact sends is received and played to its end. */
    @Test
    public void voiceFromTheContactPlays() throws Exception {
        standIns = SignedInApp.aliceWithBob();
        SessionManager client = AppState.getClient();
        SignedInApp.waitFor(() -> client.getContacts().findUser("bob") != null);
        // Two seconds of speech, coded as bob's client codes it (AMR, whole packets).
        Encoder amr = AppServices.getCodec().createEncoder(2, null);
        assertTrue(amr.startEncoder(0, false));
        int packetMs = ((EncoderBase) amr).getPacketRate();
        int n = amr.getFormat().getSampleRate() * packetMs / 1000;
        short[] speech = new SignedInApp.Speech().samples;
        List<byte[]> packets = new ArrayList<>();
        for (int i = 0; i < 2000 / packetMs; i++) {
            amr.encode(Arrays.copyOfRange(speech, i * n, (i + 1) * n));
            packets.add(amr.getData());
        }
        try (LtPeer bob = LtPeer.signIn(standIns.ltPort(), "bob", "secret-b")) {
            bob.sendVoice("alice", 4321, "amr", packetMs, packets);
            // It plays: its decoder takes every packet and waits for more until the end comes.
            SignedInApp.waitFor(() -> {
                IncomingMessage playing = client.getGroupManager().getActiveIncoming();
                return playing != null && playing.getDecoderPosition() >= packets.size() * n;
            });
            assertEquals("bob", client.getGroupManager().getActiveIncoming().getSenderName());
            bob.endVoice("alice", 4321, packets.size());
            SignedInApp.waitFor(() -> client.getGroupManager().getActiveIncoming() == null);
        }
    }
}
