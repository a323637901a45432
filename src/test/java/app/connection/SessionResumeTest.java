package app.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.channel.ChatUser;
import app.chat.SessionManager;
import com.seldezo.ui.SignedInApp;
import stubs.server.LtPeer;
import stubs.server.StandIns;

/**
 * The app's connection breaks while the server keeps its session: once the keep-alive goes
 * unanswered, the app takes the session up again on a new connection ("reconnect" with the
 * sign-in's cookie, ReconnectTask) instead of signing in anew, and a text reaches it there.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionResumeTest {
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
    public void resumesTheSessionOnANewConnection() throws Exception {
        standIns = SignedInApp.start("alice", "secret-a", "bob", "secret-b");
        bob = LtPeer.signIn(standIns.ltPort(), "bob", "secret-b");
        client = SignedInApp.signIn("alice", "secret-a");
        ChatUser user = SignedInApp.onlineContact(client, "bob");
        String cookie = client.getUserId();

        standIns.lt().breakConnection("alice");
        assertFalse(standIns.lt().connected("alice"));
        RelayServer.getInstance().onPushedKeepAlive();
        SignedInApp.waitFor(() -> standIns.lt().connected("alice") && client.isSignedIn(), 90);
        assertEquals("the same session", cookie, client.getUserId());

        bob.command(Map.of("command", "text_message", "to", "alice", "message", "back again", "id", 9, "uid", "s1"));
        assertEquals("back again", SignedInApp.awaitText(client, user));
    }
}
