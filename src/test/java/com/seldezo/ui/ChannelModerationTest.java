package com.seldezo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.ibnux.banten.R;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import app.channel.Channel2;
import app.chat.SessionManager;
import app.core2.AppState;
import stubs.server.LtPeer;
import stubs.server.StandIns;

/**
 * A channel's talk screen, its owner signed in: after a member talks, the actions menu mutes him
 * (and unmutes him again once the server took the mute), gags him for a time picked from its
 * durations dialog, removes him from the channel and blocks him; the server tells him.
 */
@RunWith(RobolectricTestRunner.class)
public class ChannelModerationTest {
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
    public void actionsMenuMutesKicksAndBlocksTheLastSpeaker() throws Exception {
        standIns = SignedInApp.start("alice", "secret1", "bob", "secret2");
        standIns.lt().addChannel("team", "alice", false, List.of("alice", "bob"));
        bob = LtPeer.signIn(standIns.ltPort(), "bob", "secret2");
        SignedInApp.waitFor(AppState::isReady);
        SessionManager client = SignedInApp.signIn("alice", "secret1");
        Channel2 team = SignedInApp.connectChannel(client, "team");
        controller = SignedInApp.talkScreen(team);
        MainActivity home = controller.get();
        bob.sendVoice("team", 7, "amr", 60, List.of());
        SignedInApp.waitFor(() -> team.getModeratorSpeaker() != null);
        bob.endVoice("team", 7, 0);

        menuItem(home, R.id.details_menu_mute_channel_sender);
        SignedInApp.waitFor(() -> client.isUserMuted("bob"));
        // Unmuting is refused until the server's answer completed the mute.
        SignedInApp.waitFor(() -> {
            menuItem(home, R.id.details_menu_mute_channel_sender);
            return !client.isUserMuted("bob");
        });

        // The gag item's clock button: the durations dialog's first row gags him for 5 minutes.
        long before = System.currentTimeMillis() / 1000;
        menuItem(home, R.id.details_menu_gag_time_last);
        SignedInApp.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ((AlertDialog) ShadowDialog.getLatestDialog()).getListView() != null);
        ListView durations = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(5, durations.getCount());
        durations.performItemClick(durations.getAdapter().getView(0, null, durations), 0, 0);
        SignedInApp.waitFor(() -> standIns.lt().mutedIn("team").containsKey("bob"));
        long until = standIns.lt().mutedIn("team").get("bob");
        assertTrue(until >= before + 299 && until <= System.currentTimeMillis() / 1000 + 301);

        menuItem(home, R.id.details_menu_kick_last);
        assertNotNull(bob.await(c -> "team".equals(c.get("name")) && "offline".equals(c.get("status")), 10000));
        menuItem(home, R.id.details_menu_block_last);
        assertNotNull(bob.await(c -> "team".equals(c.get("name")) && "blocked".equals(c.get("error")), 10000));
    }

    /** Opens the talk screen's actions menu and picks the item. */
    private static void menuItem(MainActivity home, int id) {
        SignedInApp.popupItem(home.findViewById(R.id.details_button_actions), id).performClick();
    }
}
