package app.connection;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import analytics.ContactEvent;
import app.channel.ChatUser;
import app.chat.SessionManager;
import com.seldezo.ui.SignedInApp;
import stubs.server.LtPeer;
import stubs.server.StandIns;

/**
 * A text whose answer from the contact is lost is sent to it again (2 s later by the app's clock,
 * within the request's 10 s).
 */
@RunWith(RobolectricTestRunner.class)
public class ResendTest {
    private StandIns standIns;
    private LtPeer bob;
    private SessionManager client;

    @After
    public void tearDown() {
        bob.close();
        client.signOut();
        standIns.stop();
    }

    @Test
    public void lostAnswerIsAskedForAgain() throws Exception {
        standIns = SignedInApp.start("alice", "secret-a", "bob", "secret-b");
        bob = LtPeer.signIn(standIns.ltPort(), "bob", "secret-b");
        client = SignedInApp.signIn("alice", "secret-a");
        client.addContact("bob", false, ContactEvent.Source.SEARCH_USER);
        ChatUser user = client.getContactList().findUser("bob");
        SignedInApp.waitFor(() -> user.getStatus() == 2);
        bob.loseNextAnswer("text_message");
        client.sendUserText(user, "hello bob", null);
        Map<String, Object> first = bob.await("text_message", 10000);
        SignedInApp.waitFor(() -> again(bob, first) != null);
        assertEquals(first.get("uid"), again(bob, first).get("uid"));
    }

    private static Map<String, Object> again(LtPeer bob, Map<String, Object> first) {
        try {
            return bob.await(c -> c != first && "text_message".equals(c.get("command")), 0);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
