package com.seldezo.ui;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.ibnux.banten.R;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import app.channel.Channel2;
import app.chat.SessionManager;
import app.core2.AppState;
import stubs.server.LtPeer;
import stubs.server.StandIns;

/**
 * A channel's talk screen, Users tab: the channel's users are asked for at its location and listed
 * (the list's change, event 7, reaches the open screen as the channel event it is); the owner's
 * menu of a member toggles his administrator role and his mute.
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

    /**
     * The owner's menu of a member in the Users tab makes him administrator; his menu then offers
     * to remove the role (and no unmute, as he is not muted), which takes it away.
     */
    @Test
    public void ownersMenuMakesAndRemovesAnAdministrator() throws Exception {
        standIns = SignedInApp.start("alice", "secret1", "bob", "secret2");
        standIns.lt().addChannel("team", "alice", false, List.of("alice", "bob"));
        bob = LtPeer.signIn(standIns.ltPort(), "bob", "secret2");
        SignedInApp.waitFor(AppState::isReady);
        Channel2 team = SignedInApp.connectChannel(SignedInApp.signIn("alice", "secret1"), "team");
        controller = SignedInApp.talkScreen(team);
        controller.get().handleCommonClick(R.id.menu_show_users);
        ListView users = controller.get().findViewById(R.id.details_users_list);
        SignedInApp.waitFor(() -> showsRow(users, "bob"));

        pick(users, "Make administrator");
        SignedInApp.waitFor(() -> team.isAdminUser("bob"));
        ListView menu = menuOf(users);
        assertEquals(-1, HomeScreenTest.rowShowing(menu, "Unmute user"));
        assertEquals(-1, HomeScreenTest.rowShowing(menu, "Make administrator"));
        pick(users, "Remove administrator");
        SignedInApp.waitFor(() -> !team.isAdminUser("bob"));
    }

    /** The owner's menu of a member mutes him; his menu then offers to unmute him, which lifts it. */
    @Test
    public void ownersMenuMutesAndUnmutesAMember() throws Exception {
        standIns = SignedInApp.start("alice", "secret1", "bob", "secret2");
        standIns.lt().addChannel("team", "alice", false, List.of("alice", "bob"));
        bob = LtPeer.signIn(standIns.ltPort(), "bob", "secret2");
        SignedInApp.waitFor(AppState::isReady);
        Channel2 team = SignedInApp.connectChannel(SignedInApp.signIn("alice", "secret1"), "team");
        controller = SignedInApp.talkScreen(team);
        controller.get().handleCommonClick(R.id.menu_show_users);
        ListView users = controller.get().findViewById(R.id.details_users_list);
        SignedInApp.waitFor(() -> showsRow(users, "bob"));

        pick(users, "Mute user");
        SignedInApp.waitFor(() -> team.isMutedUser("bob"));
        assertEquals(-1, HomeScreenTest.rowShowing(menuOf(users), "Mute user"));
        pick(users, "Unmute user");
        SignedInApp.waitFor(() -> !team.isMutedUser("bob"));
    }

    /** Bob's long press menu. */
    private static ListView menuOf(ListView users) {
        int row = HomeScreenTest.rowShowing(users, "bob");
        users.getOnItemLongClickListener().onItemLongClick(users, null, row, users.getAdapter().getItemId(row));
        return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    }

    /** Picks the item of bob's menu. */
    private static void pick(ListView users, String item) {
        ListView menu = menuOf(users);
        int i = HomeScreenTest.rowShowing(menu, item);
        menu.performItemClick(menu.getAdapter().getView(i, null, menu), i, menu.getAdapter().getItemId(i));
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
