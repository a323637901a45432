package com.seldezo.ui;

import static org.junit.Assert.assertEquals;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.channel.Channel2;
import app.chat.SessionManager;
import app.core2.AppState;
import app.history2.RemoteMedia;
import stubs.server.LtPeer;
import stubs.server.StandIns;

/**
 * A member's image in a channel is voted up as the gallery's vote button hands it to the client:
 * the vote reaches the server, and the image keeps it (its rating, which the vote buttons show)
 * with the channel's votes left from the server's answer.
 */
@RunWith(RobolectricTestRunner.class)
public class GalleryVoteTest {
    private StandIns standIns;
    private LtPeer bob;

    @After
    public void tearDown() {
        AppState.getClient().signOut();
        bob.close();
        standIns.stop();
    }

    @Test
    public void channelImageIsVotedUp() throws Exception {
        standIns = SignedInApp.start("alice", "secret1", "bob", "secret2");
        bob = SignedInApp.teamWithBob(standIns);
        SessionManager client = AppState.getClient();
        Channel2 team = SignedInApp.connectChannel(client, "team");
        RemoteMedia image = (RemoteMedia) SignedInApp.imageFrom(bob, client, team);

        // The gallery's vote up hands the image to the client (GalleryActivity.voteCurrentItem).
        int votesLeft = team.getLimitedCount();
        client.voteImage(team, image, 1);

        // The answer's callback marks the image, then sets the channel's votes.
        SignedInApp.waitFor(() -> image.getTransferredBytes() == 1 && team.getLimitedCount() != votesLeft);
        assertEquals(votesLeft - 1, team.getLimitedCount());
    }
}
