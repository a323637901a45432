package app.history2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import analytics.ContactEvent;
import app.channel.ChatUser;
import app.chat.AppServices;
import app.chat.SessionManager;
import app.chat.SwitchTask;
import app.core2.AppState;
import com.seldezo.ui.SignedInApp;
import stubs.server.LtPeer;
import stubs.server.StandIns;

/**
 * The history kept on the device: received texts (and her contacts) are there when alice's account
 * signs in again, and an older install's history is moved where the app keeps it.
 */
@RunWith(RobolectricTestRunner.class)
public class StoredHistoryTest {
    private StandIns standIns;
    private LtPeer bob;
    private SessionManager client;
    private ChatUser user;

    /** Alice signs in, with Bob as a contact, and her stored history is read. */
    @Before
    public void setUp() throws Exception {
        standIns = SignedInApp.start("alice", "secret-a", "bob", "secret-b", "carol", "secret-c");
        bob = LtPeer.signIn(standIns.ltPort(), "bob", "secret-b");
        SignedInApp.waitFor(AppState::isReady);
        client = SignedInApp.signIn("alice", "secret-a");
        client.addContact("bob", false, ContactEvent.Source.SEARCH_USER);
        user = client.getContactList().findUser("bob");
        SignedInApp.waitFor(() -> !client.getHistory().hasMessages());
    }

    @After
    public void tearDown() {
        bob.close();
        client.signOut();
        standIns.stop();
    }

    @Test
    public void receivedTextLoadsFromTheDeviceAfterARestart() throws Exception {
        bob.command(Map.of("command", "text_message", "to", "alice", "message", "kept here", "id", 7, "uid", "t1"));
        bob.command(Map.of("command", "text_message", "to", "alice", "message", "deleted here", "id", 8, "uid", "t2"));
        SignedInApp.waitFor(() -> texts(client.getHistory()).size() == 2);
        // As the chat screen deletes a message.
        BaseItem deleted = texts(client.getHistory()).stream().filter(t -> t.getText().equals("deleted here")).findFirst().get();
        client.getHistory().deleteMessages(List.of(deleted), null);

        // The client signs out and the server is gone; a new client starts as the app's start runs it.
        client.signOut();
        bob.close();
        standIns.stop();
        SessionManager next = new SessionManager(AppState.getConfig(), client.getAlerter());
        next.postTask(new SwitchTask(next, 0));
        try {
            SignedInApp.waitFor(() -> !texts(next.getHistory()).isEmpty());
            List<BaseItem> kept = texts(next.getHistory());
            assertEquals(1, kept.size());
            assertEquals("kept here", kept.get(0).getText());
            assertTrue(kept.get(0).isIncomingMessage());
            // The account's contact list, saved with the account, is read again too.
            assertNotNull(next.getContactList().findUser("bob"));
        } finally {
            next.signOut();
        }
    }

    /** A received text belongs to its sender's conversation: the history finds bob's entry for it. */
    @Test
    public void receivedTextFindsItsSender() throws Exception {
        bob.command(Map.of("command", "text_message", "to", "alice", "message", "from bob", "id", 7, "uid", "t1"));
        SignedInApp.waitFor(() -> texts(client.getHistory()).size() == 1);
        assertEquals(user, texts(client.getHistory()).get(0).findEntry(client.getContactList()));
    }

    @Test
    public void anotherAccountHasItsOwnHistory() throws Exception {
        bob.command(Map.of("command", "text_message", "to", "alice", "message", "for alice", "id", 7, "uid", "t1"));
        SignedInApp.waitFor(() -> texts(client.getHistory()).size() == 1);
        client.signOut();
        SignedInApp.signIn("carol", "secret-c");
        SignedInApp.waitFor(() -> !client.getHistory().hasMessages());
        assertTrue(texts(client.getHistory()).isEmpty());
        client.signOut();
        SignedInApp.signIn("alice", "secret-a");
        SignedInApp.waitFor(() -> !client.getHistory().hasMessages());
        assertEquals("for alice", texts(client.getHistory()).get(0).getText());
    }

    /**
     * The history of an older install, in the shared storage's history folder: the account's next
     * sign-in moves it into the app's own history folder (LegacyHistoryMover) and reads it there.
     */
    @Test
    public void olderHistoryIsMovedAtSignIn() throws Exception {
        bob.command(Map.of("command", "text_message", "to", "alice", "message", "from before", "id", 7, "uid", "t1"));
        SignedInApp.waitFor(() -> texts(client.getHistory()).size() == 1);
        File scoped = new File(client.getHistory().getBaseUrl());

        // Another account's history opens and closes alice's; hers goes where an older install kept it.
        client.signOut();
        SignedInApp.signIn("carol", "secret-c");
        SignedInApp.waitFor(() -> !client.getHistory().hasMessages());
        File legacy = new File(AppServices.getPresence().getTempFile("history"), scoped.getName());
        Files.createDirectories(legacy.toPath().getParent());
        Files.move(scoped.toPath(), legacy.toPath());
        client.signOut();

        SignedInApp.signIn("alice", "secret-a");
        SignedInApp.waitFor(() -> !client.getHistory().hasMessages());
        SignedInApp.waitFor(() -> !texts(client.getHistory()).isEmpty());
        assertEquals("from before", texts(client.getHistory()).get(0).getText());
        assertFalse(legacy.exists());
    }

    private List<BaseItem> texts(HistoryQueue history) {
        return history.loadMessages(user, 10, 4096, null, null).getItems();
    }
}
