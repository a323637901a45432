package app.history2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import analytics.ContactEvent;
import app.channel.ChatUser;
import app.chat.SessionManager;
import app.chat.SwitchTask;
import app.core2.AppState;
import com.seldezo.ui.SignedInApp;
import stubs.server.LtPeer;
import stubs.server.StandIns;

/** The history kept on the device: a received text is there after the app starts again, with no server; a deleted one is not. */
@RunWith(RobolectricTestRunner.class)
public class StoredHistoryTest {
    @Test
    public void receivedTextLoadsFromTheDeviceAfterARestart() throws Exception {
        StandIns standIns = SignedInApp.start("alice", "secret-a", "bob", "secret-b");
        LtPeer bob = LtPeer.signIn(standIns.ltPort(), "bob", "secret-b");
        SignedInApp.waitFor(AppState::isReady);
        SessionManager client = SignedInApp.signIn("alice", "secret-a");
        client.addContact("bob", false, ContactEvent.Source.SEARCH_USER);
        ChatUser user = client.getContactList().findUser("bob");
        SignedInApp.waitFor(() -> !client.getHistory().hasMessages());
        bob.command(Map.of("command", "text_message", "to", "alice", "message", "kept here", "id", 7, "uid", "t1"));
        bob.command(Map.of("command", "text_message", "to", "alice", "message", "deleted here", "id", 8, "uid", "t2"));
        SignedInApp.waitFor(() -> texts(client.getHistory(), user).size() == 2);
        // As the chat screen deletes a message.
        BaseItem deleted = texts(client.getHistory(), user).stream().filter(t -> t.getText().equals("deleted here")).findFirst().get();
        client.getHistory().deleteMessages(List.of(deleted), null);

        // The client signs out and the server is gone; a new client starts as the app's start runs it.
        client.signOut();
        bob.close();
        standIns.stop();
        SessionManager next = new SessionManager(AppState.getConfig(), client.getAlerter());
        next.postTask(new SwitchTask(next, 0));
        try {
            SignedInApp.waitFor(() -> !texts(next.getHistory(), user).isEmpty());
            List<BaseItem> kept = texts(next.getHistory(), user);
            assertEquals(1, kept.size());
            assertEquals("kept here", kept.get(0).getText());
            assertTrue(kept.get(0).isIncomingMessage());
        } finally {
            next.signOut();
        }
    }

    private static List<BaseItem> texts(HistoryQueue history, ChatUser user) {
        return history.loadMessages(user, 10, 4096, null, null).getItems();
    }
}
