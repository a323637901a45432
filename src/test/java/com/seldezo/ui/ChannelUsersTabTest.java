package com.seldezo.ui;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ibnux.banten.R;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.chat.SessionManager;
import app.core2.AppState;
import stubs.server.LtPeer;
import stubs.server.StandIns;

/**
 * A channel's talk screen, Users tab: the channel's users are asked for at its location and listed
 * (the list's change, event 7, reaches the open screen as the channel event it is).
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
    public void usersTabListsTheChannelsUsers() throws Exception {
        standIns = SignedInApp.start("alice", "secret1", "bob", "secret2");
        standIns.lt().addChannel("team", "alice", false, List.of("alice", "bob"));
        bob = LtPeer.signIn(standIns.ltPort(), "bob", "secret2");
        SignedInApp.waitFor(AppState::isReady);
        SessionManager client = SignedInApp.signIn("alice", "secret1");
        SignedInApp.connectChannel(client, "team");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity home = controller.get();
        home.openContact(client.getContactList().findChannel("team"), 1);
        SignedInApp.waitFor(() -> home.getCurrentContact() != null);
        // The talk screen's Users tab, as its app bar tab opens it.
        home.handleCommonClick(R.id.menu_show_users);

        ListView users = home.findViewById(R.id.details_users_list);
        SignedInApp.waitFor(() -> showsRow(users, "bob"));
    }

    /** A row of the list shows the name. */
    private static boolean showsRow(ListView list, String text) {
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            View v = list.getAdapter().getView(i, null, list);
            TextView name = v.findViewById(R.id.name_text);
            if (name != null && name.getText().toString().contains(text)) {
                return true;
            }
        }
        return false;
    }
}
