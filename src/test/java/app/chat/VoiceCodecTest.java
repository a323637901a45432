package app.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;

import app.buttons.ButtonOrigin;
import app.channel.ChatUser;
import app.core2.AppState;
import app.message.CallManager;
import com.seldezo.ui.PlayedAudio;
import com.seldezo.ui.SignedInApp;
import stubs.server.LtPeer;
import stubs.server.StandIns;

/**
 * Voice coding through a round trip: alice's talk press reaches bob (a second client), who sends
 * the same packets back as his own voice message, which alice's app plays (PlayedAudio hears it).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayedAudio.class)
public class VoiceCodecTest {
    private StandIns standIns;
    private SessionManager client;
    private LtPeer bob;
    private SignedInApp.Speech mic;
    private int nextId = 4321;
    private final Set<String> seen = new HashSet<>();

    @Before
    public void setUp() throws Exception {
        mic = new SignedInApp.Speech();
        ShadowAudioRecord.setSource(mic);
        standIns = SignedInApp.aliceWithBob();
        client = AppState.getClient();
        bob = LtPeer.signIn(standIns.ltPort(), "bob", "secret-b");
        SignedInApp.waitFor(() -> {
            ChatUser c = client.getContacts().findUser("bob");
            return c != null && !c.getMessages().isEmpty();
        });
    }

    @After
    public void tearDown() {
        ShadowAudioRecord.clearSource();
        AppState.getConfig().recordingAutomaticGainEnabledEntry().setValue(false);
        AppState.getConfig().playbackAmplifierGainEntry().setValue(0);
        bob.close();
        client.signOut();
        standIns.stop();
    }

    /** Bob's status names Opus, so alice talks to him in Opus; his Opus voice plays through the Opus decoder (48 kHz). */
    @Test
    public void opusBothWays() throws Exception {
        bob.command(Map.of("command", "status_update", "status", "online", "codec", List.of("amr", "opus")));
        SignedInApp.waitFor(() -> (client.getContacts().findUser("bob").getCodecs() & 4) != 0);
        Map<String, Object> message = talk();
        assertEquals("opus", message.get("codec"));
        int ms = bob.audioOf(id(message)).size() * duration(message);
        assertTrue(playBack(message, 48000).length >= ms * 48);
    }

    /** The audio settings' recording AGC on: a quiet microphone arrives louder than with it off. */
    @Test
    public void recordingAgcLiftsAQuietMicrophone() throws Exception {
        mic.divisor = 30;
        AppState.getConfig().recordingAutomaticGainEnabledEntry().setValue(true);
        double on = PlayedAudio.rms(playBack(talk(), 8000));
        AppState.getConfig().recordingAutomaticGainEnabledEntry().setValue(false);
        double off = PlayedAudio.rms(playBack(talk(), 8000));
        // Within two seconds the AGC lifts the level about twofold.
        assertTrue(on + " vs " + off, on > 1.5 * off);
    }

    /** The audio settings' playback amplifier at 12 dB: a contact's voice plays about four times louder. */
    @Test
    public void playbackAmplifierRaisesTheContactsVoice() throws Exception {
        mic.divisor = 10;
        Map<String, Object> message = talk();
        double plain = PlayedAudio.rms(playBack(message, 8000));
        AppState.getConfig().playbackAmplifierGainEntry().setValue(12);
        double raised = PlayedAudio.rms(playBack(message, 8000));
        assertTrue(raised + " vs " + plain, raised > 3 * plain);
    }

    /** Two seconds of push-to-talk to bob (the talk screen's start and end); the connect he got. */
    private Map<String, Object> talk() throws Exception {
        String last = String.valueOf(nextId);
        CallManager talk = AppState.getMessaging();
        talk.startFrom(ButtonOrigin.Screen, AppState.getPttButtons().getSettings(), client.getContacts().findUser("bob"), null, null);
        Map<String, Object> message = bob.await(c -> "message".equals(c.get("command")) && !seen.contains(id(c)), 10000);
        assertNotNull(message);
        seen.add(id(message));
        SignedInApp.waitFor(() -> bob.packetsOf(id(message)).size() * duration(message) >= 2000);
        talk.end();
        assertNotNull(bob.await(c -> "end_message".equals(c.get("command")) && id(message).equals(id(c)), 10000));
        return message;
    }

    /** Bob sends the message's packets back to alice; the samples her app played at the rate. */
    private short[] playBack(Map<String, Object> message, int rate) throws Exception {
        List<byte[]> packets = bob.audioOf(id(message));
        int mid = nextId++;
        PlayedAudio.clear();
        bob.sendVoice("alice", mid, String.valueOf(message.get("codec")), duration(message), packets);
        long samples = (long) packets.size() * duration(message) * rate / 1000;
        SignedInApp.waitFor(() -> {
            IncomingMessage playing = client.getGroupManager().getActiveIncoming();
            return playing != null && playing.getDecoderPosition() >= samples;
        });
        bob.endVoice("alice", mid, packets.size());
        SignedInApp.waitFor(() -> client.getGroupManager().getActiveIncoming() == null);
        return PlayedAudio.played(rate);
    }

    private static String id(Map<String, Object> c) {
        return String.valueOf(c.get("message_id"));
    }

    private static int duration(Map<String, Object> c) {
        return ((Number) c.get("duration")).intValue();
    }
}
