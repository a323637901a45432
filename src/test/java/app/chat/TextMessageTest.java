package app.chat;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import analytics.ContactEvent;
import app.channel.Channel2;
import app.core2.AppState;
import app.history2.BaseItem;
import app.history2.HistoryQueue;
import com.seldezo.ui.SignedInApp;
import stubs.server.LtPeer;
import stubs.server.StandIns;

/**
 * Text messages through the LT stand-in: a channel text sent as the chat screen sends it reaches
 * the other member, and the other member's text lands in the app's history.
 */
@RunWith(RobolectricTestRunner.class)
public class TextMessageTest {
    private StandIns standIns;
    private LtPeer bob;

    @After
    public void tearDown() {
        if (bob != null) {
            bob.close();
        }
        AppState.getClient().signOut();
        standIns.stop();
    }

    /** Alice signs in and adds the team channel, which Bob (a second client) is connected to. */
    private Channel2 joinTeam() throws Exception {
        standIns = SignedInApp.start("alice", "secret-a", "bob", "secret-b");
        standIns.lt().addChannel("team", "bob", false, List.of("bob"));
        bob = LtPeer.signIn(standIns.ltPort(), "bob", "secret-b");
        SignedInApp.waitFor(AppState::isReady);
        SessionManager client = SignedInApp.signIn("alice", "secret-a");
        // Added as the channel search adds one; the server's status tells it is connected.
        client.addChannel("team", "", false, ContactEvent.Source.SEARCH_CHANNEL);
        SignedInApp.waitFor(() -> {
            Channel2 c = client.getContactList().findChannel("team");
            return c != null && c.getStatus() == 2;
        });
        return client.getContactList().findChannel("team");
    }

    @Test
    public void channelTextReachesTheOtherMember() throws Exception {
        Channel2 team = joinTeam();
        AtomicReference<String> outcome = new AtomicReference<>();
        // As the chat screen sends it.
        AppState.getClient().sendChannelText(team, "hello  team", new TaskCallback() {
            public void onComplete() {
                outcome.set("sent");
            }

            public void onResult(boolean success) {
                outcome.set("result " + success);
            }
        });
        SignedInApp.waitFor(() -> outcome.get() != null);
        assertEquals("sent", outcome.get());
        Map<String, Object> text = bob.await("channel_text_message", 5000);
        assertEquals("hello team", text.get("message"));
    }

    @Test
    public void channelTextFromTheOtherMemberIsInTheHistory() throws Exception {
        Channel2 team = joinTeam();
        bob.command(Map.of("command", "channel_text_message", "to", "team", "message", "hi from bob"));
        HistoryQueue history = AppState.getClient().getHistory();
        SignedInApp.waitFor(() -> !history.loadMessages(team, 10, 4096, null, null).getItems().isEmpty());
        BaseItem item = history.loadMessages(team, 10, 4096, null, null).getItems().get(0);
        assertEquals("hi from bob", item.getText());
        assertEquals("bob", item.getAuthorName());
    }
}
