package client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ibnux.banten.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import app.chat.AppServices;
import app.chat.SessionManager;
import app.core.ServerClock;
import app.core2.AppState;
import app.history2.BaseDownloadTask;
import app.history2.BaseItem;
import app.icons.IconTint;
import app.icons.Icons;
import codec.Encoder;
import com.seldezo.platform.audio.EncoderBase;
import com.seldezo.ui.HistoryItem;
import com.seldezo.ui.MainActivity;
import com.seldezo.ui.PlayedAudio;
import com.seldezo.ui.SignedInApp;
import stubs.server.LtPeer;
import stubs.server.StandIns;

/**
 * Conversation history: a text and a voice message bob sent while alice was signed in elsewhere,
 * kept by the server (its "serverHistory" setting for the account), show in the History tab of his
 * talk screen: the tab's load-more row asks the server (load_history, HistoryRequest) once the
 * stored history ends, and the voice message's audio is fetched from the address its record names
 * (MediaLoader); its row shows its length and time and plays it when tapped. The text and the voice
 * message that reached the app too show once each (RecordSync leaves out the records of the
 * messages the history holds, HistoryQueue.findRecord); the server's text takes its place by time
 * among them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayedAudio.class)
public class HistoryDownloadTest {
    private StandIns standIns;
    private LtPeer bob;
    private LtPeer otherDevice;
    private ActivityController<MainActivity> main;
    private int packetMs;
    private int n;
    private int count;

    @After
    public void tearDown() {
        bob.close();
        otherDevice.close();
        AppState.getClient().signOut();
        if (main != null) {
            main.pause().stop().destroy();
        }
        standIns.stop();
    }

    @Test
    public void messagesKeptOnTheServerShowFromTheLoadMoreRow() throws Exception {
        standIns = SignedInApp.start("alice", "secret-a", "bob", "secret-b");
        standIns.lt().addContacts("alice", "bob");
        standIns.lt().setting("alice", "serverHistory", true);
        otherDevice = LtPeer.signIn(standIns.ltPort(), "alice", "secret-a");
        bob = LtPeer.signIn(standIns.ltPort(), "bob", "secret-b");
        bob.command(Map.of("command", "text_message", "to", "alice", "message", "seen on your phone"));
        assertNotNull(otherDevice.await("text_message", 5000));
        long start = System.currentTimeMillis();
        long rid = toneToOtherDevice("alice");
        SignedInApp.waitFor(AppState::isReady);
        SessionManager client = SignedInApp.signIn("alice", "secret-a");
        SignedInApp.waitFor(() -> client.getContactList().findUser("bob") != null);
        bob.command(Map.of("command", "text_message", "to", "alice", "message", "seen here too", "id", 8, "uid", "t2"));
        SignedInApp.voiceFrom(bob, client, 4321);
        main = Robolectric.buildActivity(MainActivity.class).setup();
        ListView list = SignedInApp.historyByTaps(main.get(), "bob");
        SignedInApp.waitFor(() -> SignedInApp.rowShowing(list, "seen on your phone"));
        // The download's progress dialog closes once the voice record's download ended.
        SignedInApp.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        int texts = 0;
        int voice = 0;
        int held = -1;
        int older = -1;
        int newer = -1;
        int latest = -1;
        for (int i = 0; i < list.getCount(); i++) {
            Object row = list.getAdapter().getItem(i);
            BaseItem item = row instanceof HistoryItem ? ((HistoryItem) row).getMessage() : null;
            texts += item != null && "seen here too".equals(item.getText()) ? 1 : 0;
            voice += item instanceof BaseDownloadTask ? 1 : 0;
            boolean onServerOnly = item != null && BaseItem.buildKey(client.getContactList().findUser("bob"), rid).equals(item.getId());
            held = onServerOnly ? i : held;
            latest = item instanceof BaseDownloadTask && !onServerOnly ? i : latest;
            older = item != null && "seen on your phone".equals(item.getText()) ? i : older;
            newer = item != null && "seen here too".equals(item.getText()) ? i : newer;
        }
        assertEquals(1, texts);
        assertEquals(2, voice);
        assertTrue(held >= 0);
        // The server's older text takes its place by time: it lies beyond the newer text as that
        // one lies beyond the voice message that came after it.
        assertEquals(Integer.compare(latest, newer), Integer.compare(newer, older));
        showsAndPlaysTone(list, held, start);
    }

    /**
     * A channel's voice message that only the server held (bob talked to "pier" while alice was
     * signed in elsewhere) shows from the channel's load-more row as a user's does, with its
     * sender's name and no error mark.
     */
    @Test
    public void channelVoiceKeptOnTheServerShowsItsSender() throws Exception {
        standIns = SignedInApp.start("alice", "secret-a", "bob", "secret-b");
        standIns.lt().addChannel("pier", "bob", false, List.of("alice", "bob"));
        standIns.lt().setting("alice", "serverHistory", true);
        otherDevice = LtPeer.signIn(standIns.ltPort(), "alice", "secret-a");
        bob = LtPeer.signIn(standIns.ltPort(), "bob", "secret-b");
        long start = System.currentTimeMillis();
        long rid = toneToOtherDevice("pier");
        SignedInApp.waitFor(AppState::isReady);
        SessionManager client = SignedInApp.signIn("alice", "secret-a");
        SignedInApp.waitFor(() -> client.getContactList().findChannel("pier") != null);
        main = Robolectric.buildActivity(MainActivity.class).setup();
        ListView list = SignedInApp.historyByTaps(main.get(), "pier");
        String id = BaseItem.buildKey(client.getContactList().findChannel("pier"), rid);
        int[] held = {-1};
        SignedInApp.waitFor(() -> {
            for (int i = 0; i < list.getCount(); i++) {
                Object row = list.getAdapter().getItem(i);
                held[0] = row instanceof HistoryItem && id.equals(((HistoryItem) row).getMessage().getId()) ? i : held[0];
            }
            return held[0] >= 0 && !ShadowDialog.getLatestDialog().isShowing();
        });
        View v = list.getAdapter().getView(held[0], null, list);
        assertEquals("bob", ((TextView) v.findViewById(R.id.name_text)).getText().toString());
        // Its mark is not the red error icon (an icon's bitmap is cached, one an icon and tint).
        Bitmap error = ((BitmapDrawable) Icons.getDrawableForStyle("ic_error", IconTint.RED).getCurrent()).getBitmap();
        assertNotSame(error, ((BitmapDrawable) ((ImageView) v.findViewById(R.id.info_extra)).getDrawable().getCurrent()).getBitmap());
        showsAndPlaysTone(list, held[0], start);
    }

    /**
     * Bob sends two seconds of a 1 kHz tone in AMR packets, heard on alice's other device only (the
     * voice message that reaches the app is a 440 Hz tone); returns the server's id for it, by
     * which the history download keys its record.
     */
    private long toneToOtherDevice(String to) throws Exception {
        Encoder amr = AppServices.getCodec().createEncoder(2, null);
        assertTrue(amr.startEncoder(0, false));
        packetMs = ((EncoderBase) amr).getPacketRate();
        n = amr.getFormat().getSampleRate() * packetMs / 1000;
        List<byte[]> packets = new ArrayList<>();
        short[] samples = new short[n];
        for (int p = 0; p < 2000 / packetMs; p++) {
            for (int i = 0; i < n; i++) {
                samples[i] = (short) (8000 * Math.sin(2 * Math.PI * 1000 * (p * n + i) / 8000));
            }
            amr.encode(Arrays.copyOf(samples, n));
            packets.add(amr.getData());
        }
        count = packets.size();
        bob.sendVoice(to, 1234, "amr", packetMs, packets);
        SignedInApp.waitFor(() -> otherDevice.packetsOf("1234").size() == count);
        bob.endVoice(to, 1234, count);
        assertNotNull(otherDevice.await("end_message", 5000));
        return ((Number) otherDevice.await("message", 5000).get("rid")).longValue();
    }

    /**
     * The tone's row shows its length and the time it was sent, and a tap plays it: its tone first
     * (another voice message may follow), as long as it was.
     */
    private void showsAndPlaysTone(ListView list, int row, long start) {
        View v = list.getAdapter().getView(row, null, list);
        assertEquals(ServerClock.formatDuration(count * packetMs, true),
                ((TextView) v.findViewById(R.id.name_more)).getText().toString());
        String time = ((TextView) v.findViewById(R.id.info_text)).getText().toString();
        assertTrue(time, time.contains(ServerClock.formatTime(ServerClock.toLocalTime(start)))
                || time.contains(ServerClock.formatTime(ServerClock.toLocalTime(start + 60000))));
        PlayedAudio.clear();
        list.performItemClick(v, row, list.getAdapter().getItemId(row));
        SignedInApp.waitFor(() -> PlayedAudio.played(8000).length >= count * n);
        short[] played = Arrays.copyOf(PlayedAudio.played(8000), count * n);
        int crossings = 0;
        for (int i = 1; i < played.length; i++) {
            crossings += (played[i - 1] < 0) != (played[i] < 0) ? 1 : 0;
        }
        assertEquals(1000, crossings * 8000 / 2 / played.length, 100);
        assertTrue(PlayedAudio.rms(played) > 3000);
    }
}
