package com.seldezo.ui;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.ListView;

import com.ibnux.banten.R;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import app.channel.Channel2;
import app.chat.SessionManager;
import app.core2.AppState;
import stubs.server.StandIns;

/**
 * The Channels tab's channel menu: Disconnect channel takes the connected channel offline, and
 * Connect channel connects it again on the server; Channel details opens the channel's profile.
 */
@RunWith(RobolectricTestRunner.class)
public class ChannelConnectMenuTest {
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
    public void menuDisconnectsAndConnectsTheChannel() throws Exception {
        standIns = SignedInApp.start("alice", "secret1");
        standIns.lt().addChannel("team", "alice", false, List.of("alice"));
        SignedInApp.waitFor(AppState::isReady);
        SessionManager client = SignedInApp.signIn("alice", "secret1");
        Channel2 team = SignedInApp.connectChannel(client, "team");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity home = controller.get();
        home.showContacts(null, 3);
        ListView[] channels = new ListView[1];
        SignedInApp.waitFor(() -> (channels[0] = HomeScreenTest.listShowing(home.findViewById(R.id.main_home), "team")) != null);

        RemoveContactTest.confirmFromMenu(channels[0], "team", "Disconnect from channel");
        SignedInApp.waitFor(() -> team.getStatus() == 0);
        RemoveContactTest.confirmFromMenu(channels[0], "team", "Connect to channel");
        SignedInApp.waitFor(() -> team.getStatus() == 2);
    }

    @Test
    public void channelDetailsOpensTheProfile() throws Exception {
        standIns = SignedInApp.start("alice", "secret1");
        standIns.lt().addChannel("team", "alice", false, List.of("alice"));
        SignedInApp.waitFor(AppState::isReady);
        SignedInApp.connectChannel(SignedInApp.signIn("alice", "secret1"), "team");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity home = controller.get();
        home.showContacts(null, 3);
        ListView[] channels = new ListView[1];
        SignedInApp.waitFor(() -> (channels[0] = HomeScreenTest.listShowing(home.findViewById(R.id.main_home), "team")) != null);

        RemoveContactTest.confirmFromMenu(channels[0], "team", "Channel details");
        Intent profile = Shadows.shadowOf(home).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("team", profile.getStringExtra("contact_name"));
    }
}
