package app.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
 * The server drops the app's connection: a keep-alive sent then (as a check_user push asks for
 * one) goes unanswered, the keep-alive timer's next check (30 s, or 60 s when the first falls on
 * the limit) takes the server as lost, its resume is refused, and the app signs in again after its
 * reconnect delay, its relay keep-alive with the new cookie; a text sent afterwards reaches it.
 * Sending a keep-alive is no drop itself.
 */
@RunWith(RobolectricTestRunner.class)
public class ReconnectTest {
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
    public void signsInAgainAfterTheServerDropsTheConnection() throws Exception {
        standIns = SignedInApp.start("alice", "secret-a", "bob", "secret-b");
        bob = LtPeer.signIn(standIns.ltPort(), "bob", "secret-b");
        client = SignedInApp.signIn("alice", "secret-a");
        ChatUser user = SignedInApp.onlineContact(client, "bob");

        standIns.lt().dropConnection("alice");
        RelayServer.getInstance().onPushedKeepAlive();
        assertTrue(client.isSignedIn());
        SignedInApp.waitFor(() -> !client.isSignedIn(), 80);
        SignedInApp.waitFor(client::isSignedIn);
        // The new sign-in's relay keep-alive carries its own cookie.
        SignedInApp.waitFor(() -> standIns.lt().relayLinked("alice"));

        bob.command(Map.of("command", "text_message", "to", "alice", "message", "still there?", "id", 8, "uid", "r1"));
        assertEquals("still there?", SignedInApp.awaitText(client, user));
    }
}
