package com.seldezo.ui;

import static org.robolectric.Shadows.shadowOf;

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

import app.chat.SessionManager;
import app.core2.AppState;
import stubs.server.StandIns;

/**
 * A protected channel's owner trusts a member from his channel profile; the channel profile's
 * Trusted users button lists him, from the server's get_trusted_ex, and his long-press menu stops
 * trusting him: the list opened again is empty.
 */
@RunWith(RobolectricTestRunner.class)
public class ChannelTrustedListTest {
    private StandIns standIns;
    private ActivityController<MainActivity> main;
    private ActivityController<ProfileActivity> bobProfile;
    private ActivityController<ProfileActivity> profile;
    private ActivityController<ChannelAdminUserListActivity> list;

    @After
    public void tearDown() {
        AppState.getClient().signOut();
        for (ActivityController<?> c : new ActivityController<?>[] {list, profile, bobProfile, main}) {
            if (c != null) {
                c.pause().stop().destroy();
            }
        }
        standIns.stop();
    }

    @Test
    public void ownerTrustsAndStopsTrustingAMember() throws Exception {
        standIns = SignedInApp.startWithProfileServer("alice", "secret1", "bob", "secret2");
        standIns.lt().addChannel("team", "alice", false, List.of("alice", "bob"));
        standIns.lt().setType("team", 2);
        SignedInApp.waitFor(AppState::isReady);
        SessionManager client = SignedInApp.signIn("alice", "secret1");
        SignedInApp.connectChannel(client, "team");
        main = Robolectric.buildActivity(MainActivity.class).setup();

        MainActivity.showUserDetails(main.get(), "bob", "team");
        bobProfile = Robolectric.buildActivity(ProfileActivity.class, shadowOf(main.get()).getNextStartedActivity()).setup();
        ProfileActivity bobScreen = bobProfile.get();
        SignedInApp.waitFor(() -> bobScreen.findViewById(R.id.profile_channel_user_actions_add_trust).isShown());
        bobScreen.findViewById(R.id.profile_channel_user_actions_add_trust).performClick();

        ListView users = openTrustedList();
        SignedInApp.waitFor(() -> HomeScreenTest.listShowing(users, "bob") != null);
        int row = RemoveContactTest.row(users, "bob");
        users.getOnItemLongClickListener().onItemLongClick(users, null, row, users.getAdapter().getItemId(row));
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        int item = RemoveContactTest.row(menu, AppState.getLanguageManager().lookupString("menu_remove_trusted"));
        menu.performItemClick(menu.getAdapter().getView(item, null, menu), item, item);

        list.pause().stop().destroy();
        profile.pause().stop().destroy();
        openTrustedList();
        TextView empty = list.get().findViewById(R.id.empty);
        String none = AppState.getLanguageManager().lookupString("trusted_channel_users_empty");
        SignedInApp.waitFor(() -> empty.isShown() && none.equals(empty.getText().toString()));
    }

    /** The channel profile's Trusted users button, once the channel's details are in. */
    private ListView openTrustedList() {
        MainActivity.openContactProfileFor(main.get(), "team", 1);
        profile = Robolectric.buildActivity(ProfileActivity.class, shadowOf(main.get()).getNextStartedActivity()).setup();
        ProfileActivity screen = profile.get();
        SignedInApp.waitFor(() -> screen.findViewById(R.id.profile_channel_admin_trust).isShown());
        screen.findViewById(R.id.profile_channel_admin_trust).performClick();
        list = Robolectric.buildActivity(ChannelAdminUserListActivity.class, shadowOf(screen).getNextStartedActivity()).setup();
        return list.get().findViewById(R.id.list);
    }
}
