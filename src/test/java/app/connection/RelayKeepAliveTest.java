package app.connection;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.chat.SessionManager;
import com.seldezo.ui.SignedInApp;
import stubs.server.StandIns;

/**
 * A sign-in hands the relay the route the server gave (the subscribe reply's first "location"):
 * the relay's UDP keep-alive (rlka, with the sign-in's cookie) reaches the server there, which
 * takes it as the session's UDP link.
 */
@RunWith(RobolectricTestRunner.class)
public class RelayKeepAliveTest {
    private StandIns standIns;
    private SessionManager client;

    @After
    public void tearDown() {
        client.signOut();
        standIns.stop();
    }

    @Test
    public void keepAliveReachesTheRelayTheSignInGave() throws Exception {
        standIns = SignedInApp.start("alice", "secret-a");
        client = SignedInApp.signIn("alice", "secret-a");
        SignedInApp.waitFor(() -> standIns.lt().relayLinked("alice"));
    }
}
