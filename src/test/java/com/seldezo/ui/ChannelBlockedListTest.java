package com.seldezo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ibnux.banten.R;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import androidx.appcompat.app.AlertDialog;

import app.chat.DeferredTask;
import app.chat.SessionManager;
import app.core2.AppState;
import stubs.server.LtPeer;
import stubs.server.StandIns;

/**
 * A channel owner's channel profile: its Blocked users button opens the channel's blocked list,
 * which the server gives page by page and which lists the member the owner blocked, dated, until
 * its Unblock; the Muted users list does the same for a gagged member; a longer list pages in from
 * the server and its search asks the server for the matching users; the Moderators and
 * Administrators lists show the channel's, online or not, as the server lists them, and follow
 * a removal and an addition.
 */
@RunWith(RobolectricTestRunner.class)
public class ChannelBlockedListTest {
    private StandIns standIns;
    private ActivityController<MainActivity> main;
    private ActivityController<ProfileActivity> profile;
    private ActivityController<ChannelAdminUserListActivity> list;

    @After
    public void tearDown() {
        AppState.getClient().signOut();
        for (ActivityController<?> c : new ActivityController<?>[] {list, profile, main}) {
            if (c != null) {
                c.pause().stop().destroy();
            }
        }
        standIns.stop();
    }

    @Test
    public void blockedListShowsTheBlockedMemberUntilUnblocked() throws Exception {
        SessionManager client = ownerWithBob();
        client.blockUser("team", "bob", 0L);
        SignedInApp.waitFor(() -> standIns.lt().blockedIn("team").contains("bob"));
        listedSinceUntilRemoved(R.id.profile_channel_admin_block, "unblock");
    }

    @Test
    public void mutedListShowsTheGaggedMemberUntilUngagged() throws Exception {
        SessionManager client = ownerWithBob();
        SessionManager.gagUser(client, "team", "bob", 0L);
        SignedInApp.waitFor(() -> standIns.lt().mutedIn("team").containsKey("bob"));
        listedSinceUntilRemoved(R.id.profile_channel_admin_muted, "menu_remove_gagged");
    }

    /** Alice, owner of the channel team with bob, signed in and connected. */
    private SessionManager ownerWithBob() throws Exception {
        standIns = SignedInApp.startWithProfileServer("alice", "secret1", "bob", "secret2");
        standIns.lt().addChannel("team", "alice", false, List.of("alice", "bob"));
        SignedInApp.waitFor(AppState::isReady);
        SessionManager client = SignedInApp.signIn("alice", "secret1");
        SignedInApp.connectChannel(client, "team");
        return client;
    }

    /**
     * Five minutes on, the list the button opens shows bob's row with how long ago he went on it;
     * its menu item takes him off, and the server's answer refreshes the list without him.
     */
    private void listedSinceUntilRemoved(int button, String item) {
        ShadowSystemClock.advanceBy(Duration.ofMinutes(5));
        ListView users = openList(button);
        SignedInApp.waitFor(() -> HomeScreenTest.rowShowing(users, "bob") >= 0);
        assertEquals(0, HomeScreenTest.rowShowing(users, AppState.getLanguageManager().lookupString("time_ago")));
        removeFirstRow(users, item);
    }

    /** The list's first row's menu item, and the list empty after it. */
    private void removeFirstRow(ListView users, String item) {
        clickRowItem(users, 0, item);
        SignedInApp.waitFor(() -> users.getCount() == 0 && list.get().findViewById(R.id.empty).isShown());
    }

    /** The menu item of the list's row at the position. */
    private void clickRowItem(ListView users, int position, String item) {
        users.getOnItemLongClickListener().onItemLongClick(users, null, position, users.getAdapter().getItemId(position));
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        int row = RemoveContactTest.row(menu, AppState.getLanguageManager().lookupString(item));
        menu.performItemClick(menu.getAdapter().getView(row, null, menu), row, row);
    }

    @Test
    public void longerListPagesInAndItsSearchFindsAUser() throws Exception {
        standIns = SignedInApp.startWithProfileServer("alice", "secret1");
        standIns.lt().addChannel("team", "alice", false, List.of("alice"));
        SignedInApp.waitFor(AppState::isReady);
        SessionManager client = SignedInApp.signIn("alice", "secret1");
        SignedInApp.connectChannel(client, "team");
        for (int i = 0; i < 55; i++) {
            client.blockUser("team", String.format("member%02d", i), 0L);
        }
        // The stand-in takes them one at a time, slowly on a busy machine: wait while they come.
        for (int n = 0; n < 55; n = standIns.lt().blockedIn("team").size()) {
            int seen = n;
            SignedInApp.waitFor(() -> standIns.lt().blockedIn("team").size() > seen);
        }
        ListView users = openList(R.id.profile_channel_admin_block);
        TextView status = list.get().findViewById(R.id.status);
        SignedInApp.waitFor(() -> users.getCount() == 50 && status.isShown());
        assertEquals("1 - 50 of 55 blocked users", status.getText().toString());

        list.get().findViewById(R.id.next).performClick();
        SignedInApp.waitFor(() -> users.getCount() == 5);
        assertEquals("51 - 55 of 55 blocked users", status.getText().toString());

        EditText search = list.get().findViewById(R.id.name_text);
        search.setText("member07");
        list.get().findViewById(R.id.search).performClick();
        SignedInApp.waitFor(() -> users.getCount() == 1 && HomeScreenTest.rowShowing(users, "member07") == 0);
        assertFalse(status.isShown());
    }

    /**
     * Bob, made moderator on the server, is listed by the channel's Moderators list once he is
     * offline; its Remove moderator takes him off, and a newly opened list shows him again once he
     * is added back; alice, the owner and so an administrator there, is listed by its
     * Administrators list, which shows bob once he is made administrator and drops him on his Remove
     * administrator.
     */
    @Test
    public void moderatorsAndAdministratorsListsShowThem() throws Exception {
        SessionManager client = ownerWithBob();
        LtPeer bob = LtPeer.signIn(standIns.ltPort(), "bob", "secret2");
        SessionManager.addModerator(client, "team", "bob");
        SignedInApp.waitFor(() -> client.getContactList().findChannel("team").isModeratorUser("bob"));
        bob.close();
        SignedInApp.waitFor(() -> !standIns.lt().connected("bob"));
        ListView moderators = openChannelList(3);
        SignedInApp.waitFor(() -> moderators.getCount() == 1 && HomeScreenTest.rowShowing(moderators, "bob") == 0);
        removeFirstRow(moderators, "menu_remove_moderator");
        list.pause().stop().destroy();
        SessionManager.addModerator(client, "team", "bob");
        ListView again = openChannelList(3);
        SignedInApp.waitFor(() -> again.getCount() == 1 && HomeScreenTest.rowShowing(again, "bob") == 0);
        list.pause().stop().destroy();
        ListView admins = openChannelList(4);
        SignedInApp.waitFor(() -> admins.getCount() == 1 && HomeScreenTest.rowShowing(admins, "alice") == 0);
        new DeferredTask(client, "team", "bob", 1).run();
        SignedInApp.waitFor(() -> admins.getCount() == 2 && HomeScreenTest.rowShowing(admins, "bob") >= 0);
        clickRowItem(admins, HomeScreenTest.rowShowing(admins, "bob"), "menu_remove_admin");
        SignedInApp.waitFor(() -> admins.getCount() == 1 && HomeScreenTest.rowShowing(admins, "alice") == 0);
    }

    /** The channel's list of the type, as the profile's buttons open it (MainActivity.openChannelUsers). */
    private ListView openChannelList(int type) {
        if (main == null) {
            main = Robolectric.buildActivity(MainActivity.class).setup();
        }
        MainActivity.openChannelUsers(main.get(), "team", type);
        list = Robolectric.buildActivity(ChannelAdminUserListActivity.class, shadowOf(main.get()).getNextStartedActivity()).setup();
        return list.get().findViewById(R.id.list);
    }

    /** The owner's channel profile, once the channel's details are in: the list its button opens. */
    private ListView openList(int button) {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity.openContactProfileFor(main.get(), "team", 1);
        profile = Robolectric.buildActivity(ProfileActivity.class, shadowOf(main.get()).getNextStartedActivity()).setup();
        ProfileActivity screen = profile.get();
        SignedInApp.waitFor(() -> screen.findViewById(button).isShown());
        screen.findViewById(button).performClick();
        Intent next = shadowOf(screen).getNextStartedActivity();
        list = Robolectric.buildActivity(ChannelAdminUserListActivity.class, next).setup();
        return list.get().findViewById(R.id.list);
    }
}
