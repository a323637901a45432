package client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import analytics.ContactEvent;
import app.channel.ChatUser;
import app.chat.SessionManager;
import app.core2.AppState;
import app.history2.BaseItem;
import app.history2.DefaultHistoryLoader;
import app.history2.SavedTrack;
import com.seldezo.ui.SignedInApp;
import stubs.server.LtPeer;
import stubs.server.StandIns;

/** Conversation history: a text bob sent while alice was signed in elsewhere comes in with load_history. */
@RunWith(RobolectricTestRunner.class)
public class HistoryDownloadTest {
    private StandIns standIns;
    private LtPeer bob;
    private LtPeer otherDevice;

    @After
    public void tearDown() {
        bob.close();
        otherDevice.close();
        AppState.getClient().signOut();
        standIns.stop();
    }

    @Test
    public void downloadedHistoryListsTheText() throws Exception {
        standIns = SignedInApp.start("alice", "secret-a", "bob", "secret-b");
        otherDevice = LtPeer.signIn(standIns.ltPort(), "alice", "secret-a");
        bob = LtPeer.signIn(standIns.ltPort(), "bob", "secret-b");
        bob.command(Map.of("command", "text_message", "to", "alice", "message", "seen on your phone"));
        assertNotNull(otherDevice.await("text_message", 5000));
        SignedInApp.waitFor(AppState::isReady);
        SessionManager client = SignedInApp.signIn("alice", "secret-a");
        client.addContact("bob", false, ContactEvent.Source.SEARCH_USER);
        ChatUser contact = client.getContactList().findUser("bob");
        // As the conversation screen's "download history" does, then its page of the list.
        client.postTask(new HistoryDownloadRequest(client, contact, 4));
        DefaultHistoryLoader page = new DefaultHistoryLoader();
        page.attachHistory(contact, false, client.getMessageView());
        SignedInApp.waitFor(() -> text(page) != null);
        // The screen lists the page only while the history is not still loading (HistoryRequestTask).
        assertFalse(client.getMessageView().hasMessages());
        SavedTrack text = text(page);
        assertEquals("seen on your phone", text.getText());
        assertTrue(text.isIncomingMessage());
    }

    private static SavedTrack text(DefaultHistoryLoader page) {
        for (BaseItem item : page.loadRecent(50).getItems()) {
            if (item instanceof SavedTrack) {
                return (SavedTrack) item;
            }
        }
        return null;
    }
}
