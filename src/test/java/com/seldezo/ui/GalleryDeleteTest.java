package com.seldezo.ui;

import android.content.Intent;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.ibnux.banten.R;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import app.channel.Channel2;
import app.chat.SessionManager;
import app.core2.AppState;
import app.history2.BaseItem;
import stubs.server.LtPeer;
import stubs.server.StandIns;

/**
 * The gallery screen's menu on a channel's image offers Delete image, which removes it
 * from the history.
 */
@RunWith(RobolectricTestRunner.class)
public class GalleryDeleteTest {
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
    public void menuDeletesTheImage() throws Exception {
        standIns = SignedInApp.start("alice", "secret1", "bob", "secret2");
        bob = SignedInApp.teamWithBob(standIns);
        SessionManager client = AppState.getClient();
        // The history kept on the server, on as a network's config turns it on (as GalleryScreenTest).
        AppState.getConfig().serverHistoryEntry().setValue(true);
        Channel2 team = SignedInApp.connectChannel(client, "team");
        BaseItem image = SignedInApp.imageFrom(bob, client, team);
        controller = SignedInApp.openGallery(team, image);
        GalleryActivity gallery = controller.get();
        SignedInApp.waitFor(() -> GalleryActivity.getCurrentPageLayout(gallery) != null
                && GalleryActivity.getCurrentPageLayout(gallery).getTag() != null);

        GalleryActivity.getCurrentPageLayout(gallery).findViewById(R.id.menu).performClick();
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        int row = HomeScreenTest.rowShowing(menu, "Delete image");
        menu.performItemClick(menu.getAdapter().getView(row, null, menu), row, menu.getAdapter().getItemId(row));
        SignedInApp.waitFor(() -> client.getHistory().loadMessages(team, 10, 8, null, null).getItems().isEmpty());
    }
}
