package com.seldezo.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.ibnux.banten.R;
import com.seldezo.ui.widget.LabeledModeControlledButton;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import app.chat.SessionManager;
import app.profile.CategoryFormatter;
import app.core2.AppState;
import stubs.server.StandIns;

/**
 * A channel owner's channel profile: edit, the categories button lists the content host's
 * categories and the languages button the languages; the picked ones are saved with the profile
 * on the config's profile server.
 */
@RunWith(RobolectricTestRunner.class)
public class ChannelCategoriesTest {
    private StandIns standIns;
    private ActivityController<MainActivity> main;
    private ActivityController<ProfileActivity> profile;

    @After
    public void tearDown() {
        AppState.getClient().signOut();
        for (ActivityController<?> c : new ActivityController<?>[] {profile, main}) {
            if (c != null) {
                c.pause().stop().destroy();
            }
        }
        standIns.stop();
    }

    @Test
    public void pickedCategoryAndLanguageAreSaved() throws Exception {
        // The category list is cached statically: one an earlier test's app loaded in this JVM
        // would stand for this content host's.
        java.lang.reflect.Field cache = CategoryFormatter.class.getDeclaredField("cache");
        cache.setAccessible(true);
        cache.set(null, null);
        standIns = SignedInApp.startWithProfileServerAndContent("alice", "secret1");
        standIns.side().addCategory("sports", "Sports");
        standIns.side().addCategory("cars", "Cars");
        standIns.lt().addChannel("team", "alice", false, List.of("alice"));
        SignedInApp.waitFor(AppState::isReady);
        SessionManager client = SignedInApp.signIn("alice", "secret1");
        CreateChannelTest.useThisClientForProfiles();
        SignedInApp.connectChannel(client, "team");
        main = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity.openContactProfileFor(main.get(), "team", 1);
        profile = Robolectric.buildActivity(ProfileActivity.class, shadowOf(main.get()).getNextStartedActivity()).setup();
        ProfileActivity screen = profile.get();
        SignedInApp.waitFor(() -> screen.findViewById(R.id.profile_channel_admin_block).isShown());
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.menu_edit));

        ((LabeledModeControlledButton) screen.findViewById(R.id.profile_channel_categories_button)).getInputView().performClick();
        pick(screen, "Cars");
        ((LabeledModeControlledButton) screen.findViewById(R.id.profile_languages_button)).getInputView().performClick();
        pick(screen, "German");
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.menu_apply));

        SignedInApp.waitFor(() -> ProfileActivity.getEditedProfile(screen) == null);
        SignedInApp.waitFor(() -> standIns.lt().savedChannelProfile("team") != null);
        assertEquals(List.of("cars"), standIns.lt().savedChannelProfile("team").get("categories"));
        assertEquals("de", standIns.lt().savedChannelProfile("team").get("languages"));
    }

    /** Waits for the choice dialog, checks its row showing the text and presses OK until it closes. */
    private static void pick(ProfileActivity screen, String text) {
        SignedInApp.waitFor(screen::isDialogShowing);
        AlertDialog dialog = (AlertDialog) screen.getCurrentDialog();
        ListView rows = dialog.getListView();
        int position = HomeScreenTest.rowShowing(rows, text);
        rows.performItemClick(rows.getAdapter().getView(position, null, rows), position, 0);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SignedInApp.waitFor(() -> !screen.isDialogShowing());
    }
}
