package app.chat;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.channel.ChatUser;
import app.core2.AppState;
import app.history2.BaseItem;
import app.history2.HistoryQueue;
import com.seldezo.ui.SignedInApp;
import stubs.server.LtPeer;
import stubs.server.StandIns;

/**
 * Alerts through the LT stand-in: a user alert sent as the send-alert screen sends it reaches the
 * other member, named by the account's user name (a second client; a channel's alert through that screen is SendAlertScreenTest's),
 * and the other member's alert lands in the app's history.
 */
@RunWith(RobolectricTestRunner.class)
public class AlertTest {
    private StandIns standIns;
    private LtPeer bob;
    private SessionManager client;
    private ChatUser user;

    @Before
    public void setUp() throws Exception {
        standIns = SignedInApp.start("alice", "secret-a", "bob", "secret-b");
        bob = LtPeer.signIn(standIns.ltPort(), "bob", "secret-b");
        SignedInApp.waitFor(AppState::isReady);
        client = SignedInApp.signIn("alice", "secret-a");
        user = SignedInApp.onlineContact(client, "bob");
    }

    @After
    public void tearDown() {
        bob.close();
        client.signOut();
        standIns.stop();
    }

    @Test
    public void userAlertReachesTheOtherMember() throws Exception {
        client.requestInfo(user, "call me", null, true);
        Map<String, Object> alert = bob.await("alert", 10000);
        assertEquals("call me", alert.get("message"));
        // Alice has no display name: the alert names her by her user name.
        assertEquals("alice", alert.get("author_full_name"));
    }

    @Test
    public void alertFromTheOtherMemberIsInTheHistory() throws Exception {
        bob.command(Map.of("command", "alert", "to", "alice", "message", "wake up", "id", 8, "uid", "a1"));
        HistoryQueue history = client.getHistory();
        SignedInApp.waitFor(() -> !history.loadMessages(user, 10, 2, null, null).getItems().isEmpty());
        BaseItem item = history.loadMessages(user, 10, 2, null, null).getItems().get(0);
        assertEquals("wake up", item.getSubtitle());
    }

    @Test
    public void alertAfterATextIsTheContactsRecentAsAnAlert() throws Exception {
        bob.command(Map.of("command", "text_message", "to", "alice", "message", "hi", "id", 7, "uid", "t1"));
        SignedInApp.waitFor(() -> client.getRecents().findLastMessage(user) != null);
        bob.command(Map.of("command", "alert", "to", "alice", "message", "wake up", "id", 8, "uid", "a1"));
        SignedInApp.waitFor(() -> "wake up".equals(client.getRecents().findLastMessage(user).getText()), 5);
        assertEquals(2, client.getRecents().findLastMessage(user).getItemType());
    }
}
