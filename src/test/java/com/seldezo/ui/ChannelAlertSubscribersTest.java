package com.seldezo.ui;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.ibnux.banten.R;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import app.chat.SessionManager;
import app.core2.AppState;
import stubs.server.LtPeer;
import stubs.server.StandIns;

/**
 * A channel owner's channel profile: its Alert subscribers button lists the member who takes the
 * channel's alerts (the server's get_channel_alert_subscribers); his long-press menu's Block
 * blocks him in the channel, and the server tells him.
 */
@RunWith(RobolectricTestRunner.class)
public class ChannelAlertSubscribersTest {
    private StandIns standIns;
    private LtPeer bob;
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
        bob.close();
        standIns.stop();
    }

    @Test
    public void ownerBlocksAnAlertSubscriber() throws Exception {
        standIns = SignedInApp.startWithProfileServer("alice", "secret1", "bob", "secret2");
        standIns.lt().addChannel("team", "alice", false, List.of("alice", "bob"));
        bob = LtPeer.signIn(standIns.ltPort(), "bob", "secret2");
        bob.command(Map.of("command", "set_channel_alert", "name", "team", "level", 3));
        SignedInApp.waitFor(AppState::isReady);
        SessionManager client = SignedInApp.signIn("alice", "secret1");
        SignedInApp.connectChannel(client, "team");
        main = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity.openContactProfileFor(main.get(), "team", 1);
        profile = Robolectric.buildActivity(ProfileActivity.class, shadowOf(main.get()).getNextStartedActivity()).setup();
        ProfileActivity screen = profile.get();
        SignedInApp.waitFor(() -> screen.findViewById(R.id.profile_channel_admin_alert).isShown());
        screen.findViewById(R.id.profile_channel_admin_alert).performClick();
        list = Robolectric.buildActivity(ChannelAdminUserListActivity.class, shadowOf(screen).getNextStartedActivity()).setup();
        ListView users = list.get().findViewById(R.id.list);
        SignedInApp.waitFor(() -> HomeScreenTest.listShowing(users, "bob") != null);

        int row = RemoveContactTest.row(users, "bob");
        users.getOnItemLongClickListener().onItemLongClick(users, null, row, users.getAdapter().getItemId(row));
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        int item = RemoveContactTest.row(menu, AppState.getLanguageManager().lookupString("block"));
        menu.performItemClick(menu.getAdapter().getView(item, null, menu), item, item);
        assertNotNull(bob.await(c -> "team".equals(c.get("name")) && "blocked".equals(c.get("error")), 10000));
    }
}
