package com.seldezo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.ColorUtils;

import com.ibnux.banten.R;

import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import app.channel.Channel2;
import app.chat.SessionManager;
import app.core2.AppState;
import app.history2.BaseItem;
import app.history2.RemoteMedia;
import stubs.server.LtPeer;
import stubs.server.StandIns;

/**
 * A channel's image, its row tapped in the History tab (opened by taps), shows full size in the
 * gallery screen (the full picture once downloaded, not its thumbnail), with no review buttons
 * (the image is not pending review) and its sender's name, readable on the light theme, and date
 * below the screen's app bar, whose Up arrow reads on its dark bar on that theme too; the channel,
 * whose settings let its members send images, offers the image button on its talk screen, and a
 * picture picked through it reaches bob, a member.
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
        standIns = SignedInApp.startWithProfileServer("alice", "secret1", "bob", "secret2");
        bob = SignedInApp.teamWithBob(standIns);
        // Its owner lets all members send images, as his profile screen saves the channel's settings.
        bob.command(Map.of("command", "update_profile", "profile", Map.of("channel", "team", "img", "open")));
        SignedInApp.waitFor(() -> standIns.lt().savedChannelProfile("team") != null);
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
        // The gallery opens on the light theme, as picked on the appearance screen.
        AppState.getConfig().booleanEntryAlias().setValue(true);
        controller = Robolectric.buildActivity(GalleryActivity.class, opened).setup();
        GalleryActivity gallery = controller.get();

        // The full picture (4x4; its thumbnail is 2x2), once downloaded, and its sender's name.
        SignedInApp.waitFor(() -> gallery.findViewById(R.id.info_icon) != null
                && ((GalleryImageView) gallery.findViewById(R.id.info_icon)).hasLoadedImage(image.getId(), true)
                && ((BitmapDrawable) ((GalleryImageView) gallery.findViewById(R.id.info_icon)).getDrawable()).getBitmap().getWidth() == 4);
        View page = GalleryActivity.getCurrentPageLayout(gallery);
        TextView name = page.findViewById(R.id.contact_parent).findViewById(R.id.name_text);
        assertEquals("bob", name.getText().toString());
        assertTrue("name in " + Integer.toHexString(name.getCurrentTextColor()), SignedInApp.contrast(name) >= 3);
        assertFalse(page.findViewById(R.id.approve).isShown());
        assertFalse(page.findViewById(R.id.decline).isShown());
        int[] date = new int[2];
        int[] bar = new int[2];
        page.findViewById(R.id.info_text).getLocationInWindow(date);
        View toolbar = gallery.findViewById(R.id.toolbar);
        toolbar.getLocationInWindow(bar);
        assertTrue(date[1] + " under " + bar[1] + "+" + toolbar.getHeight(), date[1] >= bar[1] + toolbar.getHeight());
        // The app bar's Up arrow reads on the bar (its see-through black over the black screen).
        Drawable up = ((Toolbar) toolbar).getNavigationIcon();
        ColorStateList tint = ReflectionHelpers.getField(ReflectionHelpers.getField(up, "mVectorState"), "mTint");
        int barColor = ColorUtils.compositeColors(((ColorDrawable) toolbar.getBackground()).getColor(), Color.BLACK);
        int arrow = ColorUtils.compositeColors(tint.getColorForState(up.getState(), 0), barColor);
        assertTrue("arrow " + Integer.toHexString(arrow), ColorUtils.calculateContrast(arrow, barColor) >= 3);
        // The channel's talk screen offers the image button, as its settings allow images; a picture
        // picked through it reaches bob as the channel's.
        main.get().findViewById(R.id.menu_show_talk).performClick();
        SignedInApp.waitFor(() -> main.get().findViewById(R.id.details_button_image).isShown());
        main.get().findViewById(R.id.details_button_image).performClick();
        SignedInApp.pickFromGallery(main.get(), "small.png");
        Map<String, Object> sent = bob.await("image", 10000);
        assertEquals("team", sent.get("channel"));
        assertEquals("alice", sent.get("author"));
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
