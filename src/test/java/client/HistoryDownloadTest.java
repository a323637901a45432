package client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.ListView;

import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import app.chat.SessionManager;
import app.core2.AppState;
import app.history2.BaseDownloadTask;
import app.history2.BaseItem;
import com.seldezo.ui.HistoryItem;
import com.seldezo.ui.MainActivity;
import com.seldezo.ui.SignedInApp;
import stubs.server.LtPeer;
import stubs.server.StandIns;

/**
 * Conversation history: a text bob sent while alice was signed in elsewhere, kept by the server
 * (its "serverHistory" setting for the account), shows in the History tab of his talk screen: the
 * tab's load-more row asks the server (load_history, HistoryRequest) once the stored history ends.
 * The text and the voice message that reached the app too show once each (RecordSync leaves out
 * the records of the messages the history holds, HistoryQueue.findRecord); the server's text
 * takes its place by time among them.
 */
@RunWith(RobolectricTestRunner.class)
public class HistoryDownloadTest {
    private StandIns standIns;
    private LtPeer bob;
    private LtPeer otherDevice;
    private ActivityController<MainActivity> main;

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
    public void textKeptOnTheServerShowsFromTheLoadMoreRow() throws Exception {
        standIns = SignedInApp.start("alice", "secret-a", "bob", "secret-b");
        standIns.lt().addContacts("alice", "bob");
        standIns.lt().setting("alice", "serverHistory", true);
        otherDevice = LtPeer.signIn(standIns.ltPort(), "alice", "secret-a");
        bob = LtPeer.signIn(standIns.ltPort(), "bob", "secret-b");
        bob.command(Map.of("command", "text_message", "to", "alice", "message", "seen on your phone"));
        assertNotNull(otherDevice.await("text_message", 5000));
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
        int older = -1;
        int newer = -1;
        int latest = -1;
        for (int i = 0; i < list.getCount(); i++) {
            Object row = list.getAdapter().getItem(i);
            BaseItem item = row instanceof HistoryItem ? ((HistoryItem) row).getMessage() : null;
            texts += item != null && "seen here too".equals(item.getText()) ? 1 : 0;
            voice += item instanceof BaseDownloadTask ? 1 : 0;
            latest = item instanceof BaseDownloadTask ? i : latest;
            older = item != null && "seen on your phone".equals(item.getText()) ? i : older;
            newer = item != null && "seen here too".equals(item.getText()) ? i : newer;
        }
        assertEquals(1, texts);
        assertEquals(1, voice);
        // The server's older text takes its place by time: it lies beyond the newer text as that
        // one lies beyond the voice message that came after it.
        assertEquals(Integer.compare(latest, newer), Integer.compare(newer, older));
    }
}
