package com.seldezo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.ibnux.banten.R;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import app.channel.Channel2;
import app.chat.SessionManager;
import app.core2.AppState;
import app.history2.BaseItem;
import app.history2.RemoteMedia;
import display.DisplayServices;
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
        standIns.lt().addChannel("team", "bob", false, List.of("alice", "bob"));
        bob = LtPeer.signIn(standIns.ltPort(), "bob", "secret2");
        SignedInApp.waitFor(AppState::isReady);
        SessionManager client = SignedInApp.signIn("alice", "secret1");
        // The history kept on the server, on as a network's config turns it on (nothing merges one here).
        AppState.getConfig().serverHistoryEntry().setValue(true);
        Channel2 team = SignedInApp.connectChannel(client, "team");
        String[] upload = bob.uploadImage(png("thumb.png"), png("small.png"));
        bob.command(Map.of("command", "image", "to", "team", "id", upload[0], "server", upload[1], "ct", "image/jpeg",
                "sts", System.currentTimeMillis() / 1000));
        SignedInApp.waitFor(() -> client.getHistory().loadMessages(team, 10, 8, null, null).getItems().size() == 1);
        BaseItem image = client.getHistory().loadMessages(team, 10, 8, null, null).getItems().get(0);

        DisplayServices.getMediaViewer().openImage(RuntimeEnvironment.getApplication(), team, image);
        Intent opened = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(GalleryActivity.class.getName(), opened.getComponent().getClassName());
        controller = Robolectric.buildActivity(GalleryActivity.class, opened).setup();
        GalleryActivity gallery = controller.get();

        SignedInApp.waitFor(() -> gallery.findViewById(R.id.info_icon) != null
                && ((GalleryImageView) gallery.findViewById(R.id.info_icon)).hasLoadedImage(image.getId(), true));
        assertTrue(((GalleryImageView) gallery.findViewById(R.id.info_icon)).getDrawable() != null);
    }

    private static byte[] png(String name) throws Exception {
        try (InputStream in = GalleryScreenTest.class.getResourceAsStream("/images/" + name)) {
            return in.readAllBytes();
        }
    }
}
