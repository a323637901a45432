package app.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.seldezo.ui.SignedInApp;

import analytics.ContactEvent;
import app.channel.Channel2;
import app.channel.ChatUser;
import app.core2.AppState;
import stubs.server.StandIns;

/**
 * The contacts-and-channels job against the LT stand-in: a user added as the profile screen adds
 * one, and a channel added as the search screen adds one, show the status the server pushes.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsJobTest {
    private StandIns standIns;

    @After
    public void tearDown() {
        if (standIns != null) {
            AppState.getClient().signOut();
            standIns.stop();
        }
    }

    @Test
    public void addedUserAndChannelShowTheServersStatus() throws Exception {
        standIns = SignedInApp.start("alice", "secret1", "bob", "secret2");
        standIns.lt().addChannel("ops", "bob", false, java.util.List.of("bob"));
        SessionManager client = SignedInApp.signIn("alice", "secret1");

        // Bob is offline: his status comes back as the server's "offline".
        client.addContact("bob", false, ContactEvent.Source.SEARCH_USER);
        ChatUser bob = client.getContactList().findUser("bob");
        assertNotNull(bob);
        SignedInApp.waitFor(bob::isAuthorized);
        assertEquals(0, bob.getStatus());

        // The channel joins the list once the server takes it, and is connected: online (2).
        client.addChannel("ops", "", false, ContactEvent.Source.SEARCH_CHANNEL);
        SignedInApp.waitFor(() -> client.getContactList().findChannel("ops") != null);
        Channel2 ops = client.getContactList().findChannel("ops");
        SignedInApp.waitFor(() -> ops.getStatus() == 2);
    }
}
