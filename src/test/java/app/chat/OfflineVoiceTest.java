package app.chat;

import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.core2.AppState;
import codec.Encoder;
import com.seldezo.platform.audio.EncoderBase;
import com.seldezo.ui.PlayedAudio;
import com.seldezo.ui.SignedInApp;
import stubs.server.LtPeer;
import stubs.server.StandIns;

/**
 * A voice message to a user who is signed out: the server keeps it (the app signs in with offline
 * messages on) and hands it over at his next sign-in, when the app plays it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayedAudio.class)
public class OfflineVoiceTest {
    private StandIns standIns;

    @After
    public void tearDown() {
        AppState.getClient().signOut();
        standIns.stop();
    }

    @Test
    public void voiceSentWhileSignedOutPlaysAtTheNextSignIn() throws Exception {
        standIns = SignedInApp.start("alice", "secret-a", "bob", "secret-b");
        standIns.lt().addContacts("alice", "bob");
        SignedInApp.signIn("alice", "secret-a").signOut();
        PlayedAudio.clear();
        // A second of speech, coded as bob's client codes it (AMR, whole packets).
        Encoder amr = AppServices.getCodec().createEncoder(2, null);
        assertTrue(amr.startEncoder(0, false));
        int packetMs = ((EncoderBase) amr).getPacketRate();
        int n = amr.getFormat().getSampleRate() * packetMs / 1000;
        short[] speech = new short[1000 / packetMs * n];
        new SignedInApp.Speech().readInShortArray(speech, 0, speech.length, true);
        List<byte[]> packets = new ArrayList<>();
        for (int i = 0; i < 1000 / packetMs; i++) {
            amr.encode(Arrays.copyOfRange(speech, i * n, (i + 1) * n));
            packets.add(amr.getData());
        }
        try (LtPeer bob = LtPeer.signIn(standIns.ltPort(), "bob", "secret-b")) {
            bob.sendVoice("alice", 4321, "amr", packetMs, packets);
            Thread.sleep(packets.size() * packetMs + 500L);
            bob.endVoice("alice", 4321, packets.size());
        }

        SignedInApp.signIn("alice", "secret-a");
        // It plays whole, the speech at the codec's rate.
        SignedInApp.waitFor(() -> PlayedAudio.played(8000).length >= packets.size() * n);
    }
}
