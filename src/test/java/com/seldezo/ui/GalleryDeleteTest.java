package com.seldezo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.provider.MediaStore;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.graphics.ColorUtils;

import com.ibnux.banten.R;

import java.io.ByteArrayOutputStream;
import java.util.Map;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;

import app.channel.Channel2;
import app.chat.SessionManager;
import app.core2.AppState;
import app.history2.BaseItem;
import stubs.server.LtPeer;
import stubs.server.StandIns;

/**
 * The gallery screen's menu on a channel's image offers Delete image, which removes it
 * from the history, Delete and report image, and Save image.
 */
@RunWith(RobolectricTestRunner.class)
// The JDK's TLS, whose trust store (pom.xml) holds the stand-in CA.
@ConscryptMode(ConscryptMode.Mode.OFF)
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
        Channel2 team = pick(SignedInApp.start("alice", "secret1", "bob", "secret2"), "Delete image");
        SignedInApp.waitFor(() -> AppState.getClient().getHistory().loadMessages(team, 10, 8, null, null).getItems().isEmpty());
    }

    /** Delete and report image also reports the image to the reports service. */
    @Test
    public void menuReportsTheImage() throws Exception {
        // The reports URL names no port: 443 of this run's own loopback address.
        Channel2 team = pick(SignedInApp.start(SignedInApp.ownHttps("alice", "secret1", "bob", "secret2")), "Delete and report image");
        SignedInApp.waitFor(() -> !standIns.side().abuseReports().isEmpty());
        Map<String, Object> report = standIns.side().abuseReports().get(0);
        assertEquals("bob", report.get("reported_user"));
        assertEquals("team", report.get("channel"));
        SignedInApp.waitFor(() -> AppState.getClient().getHistory().loadMessages(team, 10, 8, null, null).getItems().isEmpty());
    }

    /** Save image puts the image in the device's media store images. */
    @Test
    public void menuSavesTheImage() throws Exception {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // The device's media store numbers the next image 1; its file is kept here.
        shadowOf(resolver).setNextDatabaseIdForInserts(0);
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        shadowOf(resolver).registerOutputStream(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), saved);
        pick(SignedInApp.start("alice", "secret1", "bob", "secret2"), "Save image");
        SignedInApp.waitFor(() -> "Picture saved".equals(SignedInApp.toastText()));
        assertTrue(saved.size() > 0);
    }

    /** Bob's image in his channel "team", opened in alice's gallery; its menu's item picked. */
    private Channel2 pick(StandIns s, String item) throws Exception {
        standIns = s;
        bob = SignedInApp.teamWithBob(standIns);
        SessionManager client = AppState.getClient();
        Channel2 team = SignedInApp.connectChannel(client, "team");
        BaseItem image = SignedInApp.imageFrom(bob, client, team);
        controller = SignedInApp.openGallery(team, image);
        GalleryActivity gallery = controller.get();
        SignedInApp.waitFor(() -> GalleryActivity.getCurrentPageLayout(gallery) != null
                && GalleryActivity.getCurrentPageLayout(gallery).getTag() != null);

        ImageButtonEx menuButton = GalleryActivity.getCurrentPageLayout(gallery).findViewById(R.id.menu);
        // The button shows an image to tap, not an empty sliver.
        assertTrue(menuButton.getDrawable() != null && menuButton.getDrawable().getIntrinsicWidth() > 0);
        // It reads on the button's face (the default dark theme's).
        int face = gallery.obtainStyledAttributes(new int[] {android.R.attr.colorButtonNormal}).getColor(0, 0);
        int dot = ((GradientDrawable) menuButton.getDrawable()).getColor().getDefaultColor();
        assertTrue(Integer.toHexString(dot) + " on " + Integer.toHexString(face), ColorUtils.calculateContrast(dot, face) >= 3);
        menuButton.performClick();
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        int row = HomeScreenTest.rowShowing(menu, item);
        // Save and report are enabled once the image has loaded, as a user sees it.
        SignedInApp.waitFor(() -> menu.getAdapter().getView(row, null, menu).isEnabled());
        menu.performItemClick(menu.getAdapter().getView(row, null, menu), row, menu.getAdapter().getItemId(row));
        return team;
    }
}
