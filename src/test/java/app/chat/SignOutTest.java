package app.chat;

import static org.junit.Assert.assertNotNull;

import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.seldezo.ui.SignedInApp;
import stubs.server.LtPeer;
import stubs.server.StandIns;

/**
 * Signing out sends "unsubscribe": the server ends the session, and a contact who watches the
 * user sees his status leave online. Signing in again opens a history, even after the last one
 * closed.
 */
@RunWith(RobolectricTestRunner.class)
public class SignOutTest {
    private StandIns standIns;
    private LtPeer bob;

    @After
    public void tearDown() {
        bob.close();
        standIns.stop();
    }

    @Test
    public void signOutUnsubscribes() throws Exception {
        standIns = SignedInApp.start("alice", "secret-a", "bob", "secret-b");
        standIns.lt().addContacts("alice", "bob");
        bob = LtPeer.signIn(standIns.ltPort(), "bob", "secret-b");
        SessionManager client = SignedInApp.signIn("alice", "secret-a");
        assertNotNull(bob.await(c -> isAlice(c) && "online".equals(c.get("status")), 10000));
        SignedInApp.waitFor(client::isSignedIn);

        client.signOut();
        SignedInApp.waitFor(() -> standIns.lt().signedOut("alice"));
        assertNotNull(bob.await(c -> isAlice(c) && !"online".equals(c.get("status")), 10000));
    }

    @Test
    public void signsInAgainAfterTheHistoryClosed() throws Exception {
        standIns = SignedInApp.start("alice", "secret-a", "bob", "secret-b");
        bob = LtPeer.signIn(standIns.ltPort(), "bob", "secret-b");
        SessionManager client = SignedInApp.signIn("alice", "secret-a");
        SignedInApp.waitFor(client::isSignedIn);
        client.signOut();
        SignedInApp.waitFor(() -> standIns.lt().signedOut("alice"));

        // The history closed (as when its storage can't open): the next sign-in opens one again.
        client.getMessageView().stop();
        SignedInApp.signIn("alice", "secret-a");
        SignedInApp.waitFor(client::isSignedIn);
        assertNotNull(client.getMessageView());
    }

    private static boolean isAlice(Map<String, Object> command) {
        return "status".equals(command.get("command")) && "alice".equals(command.get("username"));
    }
}
