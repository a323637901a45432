package com.seldezo.ui;

import static org.junit.Assert.assertEquals;

import com.ibnux.banten.R;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import analytics.ContactEvent;
import app.channel.Channel2;
import app.chat.SessionManager;
import app.core2.AppState;
import stubs.server.LtPeer;
import stubs.server.StandIns;

/**
 * A channel's talk screen on its Users tab asks the channel's location for its users; the change
 * (event 7) reaches the open screen, which reads it as the channel event it is.
 */
@RunWith(RobolectricTestRunner.class)
public class ChannelUsersTabTest {
    private StandIns standIns;
    private LtPeer bob;
    private ActivityController<MainActivity> controller;

    @After
    public void tearDown() {
        AppState.getClient().signOut();
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        bob.close();
        standIns.stop();
    }

    @Test
    public void usersTabLoadsTheChannelsUsers() throws Exception {
        standIns = SignedInApp.start("alice", "secret1", "bob", "secret2");
        standIns.lt().addChannel("team", "alice", false, List.of("alice", "bob"));
        bob = LtPeer.signIn(standIns.ltPort(), "bob", "secret2");
        SignedInApp.waitFor(AppState::isReady);
        SessionManager client = SignedInApp.signIn("alice", "secret1");
        client.addChannel("team", "", false, ContactEvent.Source.SEARCH_CHANNEL);
        SignedInApp.waitFor(() -> client.getContactList().findChannel("team") != null
                && client.getContactList().findChannel("team").getStatus() == 2);
        Channel2 team = client.getContactList().findChannel("team");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity home = controller.get();
        home.openContact(team, 1);
        SignedInApp.waitFor(() -> home.getCurrentContact() != null);
        // The talk screen's Users tab, as its app bar tab opens it.
        home.handleCommonClick(R.id.menu_show_users);

        SignedInApp.waitFor(() -> team.getUserStore().snapshot(null, null) != null);
        assertEquals("alice; bob", team.getUserStore().snapshot(null, null).toString());
    }
}
