package com.seldezo.ui;

import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.chat.SessionManager;
import app.core2.AppState;
import stubs.server.StandIns;

/**
 * A user the account blocked comes with the sign-in reply's ignore list; unblocking (the profile
 * screen's unblock) takes it off the list here and on the server (part_unsubscribe).
 */
@RunWith(RobolectricTestRunner.class)
public class UnblockTest {
    private StandIns standIns;

    @After
    public void tearDown() {
        AppState.getClient().signOut();
        standIns.stop();
    }

    @Test
    public void unblockReachesTheServer() throws Exception {
        standIns = SignedInApp.start("erin", "secret5", "frank", "secret6");
        standIns.lt().block("erin", "frank");
        SignedInApp.waitFor(AppState::isReady);
        SessionManager client = SignedInApp.signIn("erin", "secret5");
        assertTrue(client.getContacts().isIgnored("frank"));
        client.runInBackground(() -> SessionManager.unblockContact(client, "frank"));
        SignedInApp.waitFor(() -> standIns.lt().blocked("erin").isEmpty() && !client.getContacts().isIgnored("frank"));
    }
}
