package com.seldezo.ui;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.channel.Channel2;
import app.chat.SessionManager;
import app.core2.AppState;
import app.profile2.Peer;
import stubs.server.StandIns;

/**
 * A connected channel's tile, drawn for a notification, asks for its picture
 * while the channel's settings are still its own defaults (no server version, ts 0): the channel
 * keeps them.
 */
@RunWith(RobolectricTestRunner.class)
public class ChannelTileSettingsTest {
    private StandIns standIns;

    @After
    public void tearDown() {
        AppState.getClient().signOut();
        standIns.stop();
    }

    @Test
    public void tileKeepsTheChannelsSettings() throws Exception {
        standIns = SignedInApp.start("alice", "secret1");
        standIns.lt().addChannel("team", "alice", false, List.of("alice"));
        SignedInApp.waitFor(AppState::isReady);
        SessionManager client = SignedInApp.signIn("alice", "secret1");
        Channel2 team = SignedInApp.connectChannel(client, "team");
        Peer settings = team.getPeer();
        assertNotNull(settings);

        // A notification's avatar loader draws the channel's tile (BaseNotifier, ContactNotification).
        TileIcons avatars = new TileIcons();
        avatars.register((image, contact) -> { }, 64);
        avatars.render(team, false, true, 0f, 0f);
        SignedInApp.waitFor(() -> true);
        assertSame(settings, team.getPeer());
    }
}
