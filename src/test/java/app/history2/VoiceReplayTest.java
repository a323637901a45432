package app.history2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.chat.AppServices;
import app.chat.IncomingMessage;
import app.chat.SessionManager;
import app.core2.AppState;
import codec.Encoder;
import com.seldezo.platform.audio.EncoderBase;
import com.seldezo.ui.SignedInApp;
import stubs.server.LtPeer;
import stubs.server.StandIns;

/**
 * A voice message received from a contact is kept in the history once it ends, and the history
 * screen's player replays it from there to its end.
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceReplayTest {
    private StandIns standIns;

    @After
    public void tearDown() {
        AppState.getClient().signOut();
        if (standIns != null) {
            standIns.stop();
        }
    }

    @Test
    public void receivedVoiceReplaysFromTheHistory() throws Exception {
        standIns = SignedInApp.aliceWithBob();
        SessionManager client = AppState.getClient();
        SignedInApp.waitFor(() -> client.getContacts().findUser("bob") != null);
        Encoder amr = AppServices.getCodec().createEncoder(2, null);
        assertTrue(amr.startEncoder(0, false));
        int packetMs = ((EncoderBase) amr).getPacketRate();
        int n = amr.getFormat().getSampleRate() * packetMs / 1000;
        short[] speech = new SignedInApp.Speech().samples;
        List<byte[]> packets = new ArrayList<>();
        for (int i = 0; i < 1000 / packetMs; i++) {
            amr.encode(Arrays.copyOfRange(speech, i * n, (i + 1) * n));
            packets.add(amr.getData());
        }
        RateState item;
        try (LtPeer bob = LtPeer.signIn(standIns.ltPort(), "bob", "secret-b")) {
            bob.sendVoice("alice", 4321, "amr", packetMs, packets);
            SignedInApp.waitFor(() -> {
                IncomingMessage playing = client.getGroupManager().getActiveIncoming();
                return playing != null && playing.getDecoderPosition() >= packets.size() * n;
            });
            item = client.getGroupManager().getActiveIncoming().getItem();
            bob.endVoice("alice", 4321, packets.size());
            SignedInApp.waitFor(() -> client.getGroupManager().getActiveIncoming() == null);
        }
        // Bob's history, as his conversation screen lists it.
        List<BaseItem> rows = client.getMessageView().loadMessages(client.getContacts().findUser("bob"), 50, -1, null, null).getItems();
        assertTrue("kept in the history", rows.contains(item));
        assertTrue("finished, so its row replays it", item.isFinished());
        // Its packets went to the history's voice storage (each with its 4-byte length), which the player reads.
        assertTrue(item.getLength() >= packets.stream().mapToInt(p -> p.length + 4).sum());
        // The history screen's player, as the screen makes and loads it.
        List<String> events = new CopyOnWriteArrayList<>();
        PlaybackController player = new PlaybackController(client, new PlaybackController.Listener() {
            public void onSeekDone(BaseDownloadTask i) { }
            public void onError(BaseDownloadTask i) { events.add("error"); }
            public void onPaused(BaseDownloadTask i) { }
            public void onStopped(BaseDownloadTask i) { events.add("stopped"); }
            public void onReady(BaseDownloadTask i) { events.add("ready"); }
            public void onItemSet(BaseDownloadTask i) { }
            public void onProgress(BaseDownloadTask i, int position) { }
        });
        player.load(item, true);
        SignedInApp.waitFor(() -> events.contains("stopped") || events.contains("error"));
        assertEquals(Arrays.asList("ready", "stopped"), events);
    }
}
