package app.history2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import analytics.ContactEvent;
import app.chat.AppServices;
import app.chat.SessionManager;
import app.core2.AppState;
import com.seldezo.ui.SignedInApp;
import stubs.server.LtPeer;
import stubs.server.StandIns;

/**
 * The history of an older install, in the shared storage's history folder: the account's next
 * sign-in moves it into the app's own history folder (LegacyHistoryMover) and reads it there.
 */
@RunWith(RobolectricTestRunner.class)
public class HistoryMoveTest {

    @Test
    public void olderHistoryIsMovedAtSignIn() throws Exception {
        StandIns standIns = SignedInApp.start("alice", "secret-a", "bob", "secret-b", "carol", "secret-c");
        try (LtPeer bob = LtPeer.signIn(standIns.ltPort(), "bob", "secret-b")) {
            SignedInApp.waitFor(AppState::isReady);
            SessionManager client = SignedInApp.signIn("alice", "secret-a");
            client.addContact("bob", false, ContactEvent.Source.SEARCH_USER);
            SignedInApp.waitFor(() -> !client.getHistory().hasMessages());
            bob.command(Map.of("command", "text_message", "to", "alice", "message", "from before", "id", 7, "uid", "t1"));
            SignedInApp.waitFor(() -> texts(client).size() == 1);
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
            SignedInApp.waitFor(() -> !texts(client).isEmpty());
            assertEquals("from before", texts(client).get(0).getText());
            assertFalse(legacy.exists());
        } finally {
            AppState.getClient().signOut();
            standIns.stop();
        }
    }

    private static List<BaseItem> texts(SessionManager client) {
        return client.getHistory().loadMessages(client.getContactList().findUser("bob"), 10, 4096, null, null).getItems();
    }
}
