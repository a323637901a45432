package app.chat;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.channel.Channel2;
import app.core2.AppState;
import com.seldezo.ui.SignedInApp;
import stubs.server.LtPeer;
import stubs.server.StandIns;

/**
 * The channel owner makes a member admin, then takes the role away (the profile screen's remove
 * admin): the channel here shows the member as admin, then no longer.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoveAdminTest {
    private StandIns standIns;
    private LtPeer bob;

    @After
    public void tearDown() {
        AppState.getClient().signOut();
        bob.close();
        standIns.stop();
    }

    @Test
    public void removedAdminIsNoAdmin() throws Exception {
        standIns = SignedInApp.start("alice", "secret1", "bob", "secret2");
        standIns.lt().addChannel("team", "alice", false, List.of("alice", "bob"));
        bob = LtPeer.signIn(standIns.ltPort(), "bob", "secret2");
        SignedInApp.waitFor(AppState::isReady);
        SessionManager client = SignedInApp.signIn("alice", "secret1");
        Channel2 team = SignedInApp.connectChannel(client, "team");
        SessionManager.addAdministrator(client, "team", "bob");
        SignedInApp.waitFor(() -> team.isAdminUser("bob"));
        client.removeAdmin("team", "bob");
        SignedInApp.waitFor(() -> !team.isAdminUser("bob"));
    }
}
