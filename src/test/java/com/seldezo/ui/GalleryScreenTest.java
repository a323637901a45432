package com.seldezo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.ibnux.banten.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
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
 * A channel's image, its row tapped in the History tab (opened by taps), shows full size in the
 * gallery screen, with no review buttons (the image is not pending review) and its sender's line
 * and date below the screen's app bar.
 */
@RunWith(RobolectricTestRunner.class)
public class GalleryScreenTest {
    private StandIns standIns;
    private LtPeer bob;
    private ActivityController<MainActivity> main;
    private ActivityController<GalleryActivity> controller;

    @After
    public void tearDown() {
        AppState.getClient().signOut();
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        if (main != null) {
            main.pause().stop().destroy();
        }
        bob.close();
        standIns.stop();
    }

    @Test
    public void imageRowOpensTheFullPictureInTheGallery() throws Exception {
        standIns = SignedInApp.start("alice", "secret1", "bob", "secret2");
        bob = SignedInApp.teamWithBob(standIns);
        SessionManager client = AppState.getClient();
        Channel2 team = SignedInApp.connectChannel(client, "team");
        BaseItem image = SignedInApp.imageFrom(bob, client, team);
        main = Robolectric.buildActivity(MainActivity.class).setup();
        ListView list = SignedInApp.historyByTaps(main.get(), "team");
        int[] row = {-1};
        SignedInApp.waitFor(() -> (row[0] = imageRow(list)) >= 0);
        list.performItemClick(list.getAdapter().getView(row[0], null, list), row[0], list.getAdapter().getItemId(row[0]));
        Intent opened = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(GalleryActivity.class.getName(), opened.getComponent().getClassName());
        controller = Robolectric.buildActivity(GalleryActivity.class, opened).setup();
        GalleryActivity gallery = controller.get();

        SignedInApp.waitFor(() -> gallery.findViewById(R.id.info_icon) != null
                && ((GalleryImageView) gallery.findViewById(R.id.info_icon)).hasLoadedImage(image.getId(), true));
        assertTrue(((GalleryImageView) gallery.findViewById(R.id.info_icon)).getDrawable() != null);
        View page = GalleryActivity.getCurrentPageLayout(gallery);
        assertFalse(page.findViewById(R.id.approve).isShown());
        assertFalse(page.findViewById(R.id.decline).isShown());
        int[] date = new int[2];
        int[] bar = new int[2];
        page.findViewById(R.id.info_text).getLocationInWindow(date);
        View toolbar = gallery.findViewById(R.id.toolbar);
        toolbar.getLocationInWindow(bar);
        assertTrue(date[1] + " under " + bar[1] + "+" + toolbar.getHeight(), date[1] >= bar[1] + toolbar.getHeight());
    }

    private static int imageRow(ListView list) {
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof HistoryItem && ((HistoryItem) item).getMessage() instanceof RemoteMedia) {
                return i;
            }
        }
        return -1;
    }
}
