package com.seldezo.ui;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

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
import stubs.server.StandIns;

/**
 * A channel owner's channel profile: its Blocked users button opens the channel's blocked list,
 * which the server gives page by page and which lists the member the owner blocked.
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
    public void blockedListShowsTheBlockedMember() throws Exception {
        standIns = SignedInApp.startWithProfileServer("alice", "secret1", "bob", "secret2");
        standIns.lt().addChannel("team", "alice", false, List.of("alice", "bob"));
        SignedInApp.waitFor(AppState::isReady);
        SessionManager client = SignedInApp.signIn("alice", "secret1");
        SignedInApp.connectChannel(client, "team");
        client.blockUser("team", "bob", 0L);
        main = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity.openContactProfileFor(main.get(), "team", 1);
        profile = Robolectric.buildActivity(ProfileActivity.class, shadowOf(main.get()).getNextStartedActivity()).setup();
        ProfileActivity screen = profile.get();
        SignedInApp.waitFor(() -> screen.findViewById(R.id.profile_channel_admin_block).isShown());

        screen.findViewById(R.id.profile_channel_admin_block).performClick();
        Intent next = shadowOf(screen).getNextStartedActivity();
        list = Robolectric.buildActivity(ChannelAdminUserListActivity.class, next).setup();
        ListView users = list.get().findViewById(R.id.list);
        SignedInApp.waitFor(() -> HomeScreenTest.listShowing(users, "bob") != null);
    }
}
