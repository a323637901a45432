package com.seldezo.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.ibnux.banten.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

import app.core2.AppState;
import stubs.server.StandIns;

/**
 * The users tab's add button opens the user search, which finds a user on the server; the found
 * user's profile adds him to the account's contact list.
 */
@RunWith(RobolectricTestRunner.class)
public class AddUserTest {
    private StandIns standIns;
    private ActivityController<MainActivity> controller;

    @After
    public void tearDown() {
        AppState.getClient().signOut();
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        standIns.stop();
    }

    @Test
    public void searchFindsDaveAndAddsHim() throws Exception {
        standIns = SignedInApp.start("carol", "secret3", "dave", "secret4");
        SignedInApp.waitFor(AppState::isReady);
        SignedInApp.signIn("carol", "secret3");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity home = controller.get();
        String addUser = AppState.getLanguageManager().getString("button_add_user");
        View[] fab = new View[1];
        SignedInApp.waitFor(() -> (fab[0] = viewDescribed(home.findViewById(R.id.main_home), addUser)) != null);
        fab[0].performClick();

        Intent search = shadowOf(home).getNextStartedActivity();
        AddUserActivity screen = Robolectric.buildActivity(AddUserActivity.class, search).setup().get();
        ((ClearButtonEditText) screen.findViewById(R.id.add_contact_name)).setText("dave");
        screen.findViewById(R.id.add_contact_search).performClick();
        ListView found = screen.findViewById(R.id.add_contact_search_list);
        SignedInApp.waitFor(() -> found.getAdapter() != null && found.getCount() == 1);
        found.performItemClick(null, 0, found.getAdapter().getItemId(0));

        Intent profileIntent = shadowOf(screen).getNextStartedActivity();
        assertEquals("dave", profileIntent.getStringExtra("contact_name"));
        ActivityController<ProfileActivity> profile = Robolectric.buildActivity(ProfileActivity.class, profileIntent).setup();
        RoboMenu menu = new RoboMenu(profile.get());
        SignedInApp.waitFor(() -> profile.get().onPrepareOptionsMenu(menu) && menu.findItem(R.id.menu_add) != null);
        profile.get().onOptionsItemSelected(menu.findItem(R.id.menu_add));
        profile.pause().stop().destroy();
        SignedInApp.waitFor(() -> AppState.getClient().getContacts().findUser("dave") != null);
    }

    /** The shown view under v whose content description is the text. */
    static View viewDescribed(View v, String text) {
        if (v.isShown() && text.contentEquals(String.valueOf(v.getContentDescription()))) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = viewDescribed(((ViewGroup) v).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
