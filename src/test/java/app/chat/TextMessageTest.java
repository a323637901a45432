package app.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.channel.Channel2;
import app.channel.ChatUser;
import app.core2.AppState;
import app.history2.BaseItem;
import app.history2.HistoryQueue;
import com.seldezo.ui.SignedInApp;
import stubs.server.LtPeer;
import stubs.server.StandIns;

/**
 * Text messages through the LT stand-in: texts sent as the chat screen sends them reach the other
 * member (a second client), and the other member's text lands in the app's history.
 */
@RunWith(RobolectricTestRunner.class)
public class TextMessageTest {
    private StandIns standIns;
    private LtPeer bob;
    private SessionManager client;
    private Channel2 team;
    private ChatUser user;

    /** Alice signs in and adds Bob and his team channel, as the search screens add them. */
    @Before
    public void setUp() throws Exception {
        standIns = SignedInApp.start("alice", "secret-a", "bob", "secret-b");
        standIns.lt().addChannel("team", "bob", false, List.of("bob"));
        bob = LtPeer.signIn(standIns.ltPort(), "bob", "secret-b");
        SignedInApp.waitFor(AppState::isReady);
        client = SignedInApp.signIn("alice", "secret-a");
        team = SignedInApp.connectChannel(client, "team");
        user = SignedInApp.onlineContact(client, "bob");
    }

    @After
    public void tearDown() {
        bob.close();
        client.signOut();
        standIns.stop();
    }

    @Test
    public void textsReachTheOtherMember() throws Exception {
        client.sendChannelText(team, "hello  team", null);
        client.sendUserText(user, "hello  bob", null);
        assertEquals("hello team", bob.await("channel_text_message", 10000).get("message"));
        assertEquals("hello bob", bob.await("text_message", 10000).get("message"));
    }

    @Test
    public void textFromTheOtherMemberIsInTheHistory() throws Exception {
        bob.command(Map.of("command", "text_message", "to", "alice", "message", "hi from bob", "id", 7, "uid", "t1"));
        HistoryQueue history = client.getHistory();
        SignedInApp.waitFor(() -> !history.loadMessages(user, 10, 4096, null, null).getItems().isEmpty());
        BaseItem item = history.loadMessages(user, 10, 4096, null, null).getItems().get(0);
        assertEquals("hi from bob", item.getText());
        assertTrue(item.isIncomingMessage());
        // Its sender hears that it arrived.
        assertEquals("t1", bob.await("receipt", 10000).get("id"));
    }

    @Test
    public void channelTextPutBackToPendingHasTheTextsPendingStatus() throws Exception {
        bob.command(Map.of("command", "channel_text_message", "to", "team", "message", "hi team", "id", 9, "uid", "c1"));
        SignedInApp.waitFor(() -> client.getRecents().findLastMessage(team) != null);
        client.getRecents().setFavorite(team, client.getRecents().findLastMessage(team).getHid(), false);
        // Only a voice message waits with status 6; a text waits with 0.
        assertEquals(0, client.getRecents().findLastMessage(team).getStatus());
    }

    @Test
    public void textDeliveredTwiceIsInTheHistoryOnce() throws Exception {
        Map<String, Object> text = Map.of("command", "text_message", "to", "alice", "message", "hi from bob", "id", 7, "uid", "t1");
        bob.command(text);
        HistoryQueue history = client.getHistory();
        SignedInApp.waitFor(() -> !history.loadMessages(user, 10, 4096, null, null).getItems().isEmpty());
        bob.command(text);
        bob.command(Map.of("command", "text_message", "to", "alice", "message", "bye", "id", 8, "uid", "t2"));
        SignedInApp.waitFor(() -> history.loadMessages(user, 10, 4096, null, null).getItems().stream().anyMatch(i -> "bye".equals(i.getText())));
        assertEquals(2, history.loadMessages(user, 10, 4096, null, null).getItems().size());
    }
}
