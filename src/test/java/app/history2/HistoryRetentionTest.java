package app.history2;

import static org.junit.Assert.assertEquals;

import java.time.Duration;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import analytics.ContactEvent;
import app.channel.ChatUser;
import app.chat.SessionManager;
import app.core2.AppState;
import app.ui.AppGlobals;
import com.seldezo.ui.SignedInApp;
import stubs.server.LtPeer;
import stubs.server.StandIns;

/**
 * History retention: once a text is older than the retention setting's hours, it leaves the
 * history; the voice messages sent and received since stay.
 */
@RunWith(RobolectricTestRunner.class)
public class HistoryRetentionTest {
    private StandIns standIns;
    private LtPeer bob;

    @After
    public void tearDown() {
        AppGlobals.getSession().getRetentionSetting().setValue(-2);
        bob.close();
        AppState.getClient().signOut();
        standIns.stop();
    }

    @Test
    public void retentionTrimsOlderHistory() throws Exception {
        standIns = SignedInApp.start("alice", "secret-a", "bob", "secret-b");
        bob = LtPeer.signIn(standIns.ltPort(), "bob", "secret-b");
        SignedInApp.waitFor(AppState::isReady);
        SessionManager client = SignedInApp.signIn("alice", "secret-a");
        client.addContact("bob", false, ContactEvent.Source.SEARCH_USER);
        ChatUser user = client.getContactList().findUser("bob");
        bob.command(Map.of("command", "text_message", "to", "alice", "message", "old news", "id", 7, "uid", "t1"));
        HistoryQueue history = client.getHistory();
        SignedInApp.waitFor(() -> history.loadMessages(user, 10, 4096, null, null).getItems().size() == 1);

        // Two hours on, a voice message each way, then the history options keep one hour: the
        // text goes, the voice messages stay.
        ShadowSystemClock.advanceBy(Duration.ofHours(2));
        SignedInApp.voiceFrom(bob, client, 4321);
        SignedInApp.talkTo(user, bob);
        AppGlobals.getSession().getRetentionSetting().setValue(1);
        SignedInApp.waitFor(() -> history.loadMessages(user, 10, 4096, null, null).getItems().isEmpty() && !history.isDeleting());
        assertEquals(2, history.loadMessages(user, 10, 1, null, null).getItems().size());
        bob.command(Map.of("command", "text_message", "to", "alice", "message", "fresh", "id", 8, "uid", "t2"));
        SignedInApp.waitFor(() -> history.loadMessages(user, 10, 4096, null, null).getItems().size() == 1);
        assertEquals("fresh", history.loadMessages(user, 10, 4096, null, null).getItems().get(0).getText());
    }
}
