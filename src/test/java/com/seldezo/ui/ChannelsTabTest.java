package com.seldezo.ui;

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
 * The home screen's Channels tab lists a channel the account has connected.
 */
@RunWith(RobolectricTestRunner.class)
public class ChannelsTabTest {
    private StandIns standIns;
    private ActivityController<MainActivity> controller;

    @After
    public void tearDown() {
        AppState.getClient().signOut();
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        standIns.stop();
    }

    @Test
    public void channelsTabListsTheConnectedChannel() throws Exception {
        standIns = SignedInApp.start("alice", "secret1");
        standIns.lt().addChannel("team", "alice", false, List.of("alice"));
        SignedInApp.waitFor(AppState::isReady);
        SessionManager client = SignedInApp.signIn("alice", "secret1");
        SignedInApp.connectChannel(client, "team");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity home = controller.get();
        // The home lists on the Channels tab (3).
        home.showContacts(null, 3);

        SignedInApp.waitFor(() -> HomeScreenTest.listShowing(home.findViewById(R.id.main_home), "team") != null);
    }
}
