package com.seldezo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibnux.banten.R;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.channel.Channel2;
import app.chat.SessionManager;
import app.core2.AppState;
import app.history2.BaseItem;
import app.history2.RemoteMedia;
import stubs.server.LtPeer;
import stubs.server.StandIns;

/**
 * A channel's image opened as its history row opens it (ChatController: the media viewer) shows
 * full size in the gallery screen.
 */
@RunWith(RobolectricTestRunner.class)
public class GalleryScreenTest {
    private StandIns standIns;
    private LtPeer bob;
    private ActivityController<GalleryActivity> controller;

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
    public void channelImageShowsInTheGallery() throws Exception {
        standIns = SignedInApp.start("alice", "secret1", "bob", "secret2");
        bob = SignedInApp.teamWithBob(standIns);
        SessionManager client = AppState.getClient();
        // The history kept on the server, on as a network's config turns it on (nothing merges one here).
        AppState.getConfig().serverHistoryEntry().setValue(true);
        Channel2 team = SignedInApp.connectChannel(client, "team");
        BaseItem image = SignedInApp.imageFrom(bob, client, team);

        controller = SignedInApp.openGallery(team, image);
        GalleryActivity gallery = controller.get();

        SignedInApp.waitFor(() -> gallery.findViewById(R.id.info_icon) != null
                && ((GalleryImageView) gallery.findViewById(R.id.info_icon)).hasLoadedImage(image.getId(), true));
        assertTrue(((GalleryImageView) gallery.findViewById(R.id.info_icon)).getDrawable() != null);
    }
}
