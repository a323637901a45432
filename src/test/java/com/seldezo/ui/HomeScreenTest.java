package com.seldezo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.ibnux.banten.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import analytics.ContactEvent;
import app.core2.AppState;
import stubs.server.StandIns;

/**
 * The home screen with an account in use: the users tab lists the account's contact, tapping it
 * opens the contact's talk screen, and Back returns to the lists.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {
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
    public void usersTabListsBobAndOpensHisTalkScreen() throws Exception {
        standIns = SignedInApp.start("alice", "secret1", "bob", "secret2");
        SignedInApp.waitFor(AppState::isReady);
        SignedInApp.signIn("alice", "secret1").addContact("bob", false, ContactEvent.Source.SEARCH_USER);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity home = controller.get();
        assertFalse(home.isFinishing());

        ListView[] users = new ListView[1];
        SignedInApp.waitFor(() -> (users[0] = listShowing(home.findViewById(R.id.main_home), "bob")) != null);
        int row = rowShowing(users[0], "bob");
        users[0].performItemClick(null, row, users[0].getAdapter().getItemId(row));
        // The talk screen takes the home screen's place and shows bob.
        SignedInApp.waitFor(() -> textShowing(home.findViewById(R.id.details_contact_wrapper), "bob") != null);
        assertEquals(View.VISIBLE, home.findViewById(R.id.main_details).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.main_home).getVisibility());
        assertEquals("bob", home.getCurrentContact().getName());

        // Back leaves the talk screen for the lists.
        home.onBackPressed();
        assertEquals(View.VISIBLE, home.findViewById(R.id.main_home).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.main_details).getVisibility());
    }

    /** The list under v with a row that shows the text (a public account's lists start with the notifications row). */
    static ListView listShowing(View v, String text) {
        if (v instanceof ListView) {
            return rowShowing((ListView) v, text) >= 0 ? (ListView) v : null;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            ListView found = listShowing(((ViewGroup) v).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static int rowShowing(ListView list, String text) {
        for (int i = 0; i < list.getCount(); i++) {
            if (textShowing(list.getAdapter().getView(i, null, list), text) != null) {
                return i;
            }
        }
        return -1;
    }

    private static TextView textShowing(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) {
            return (TextView) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            TextView found = textShowing(((ViewGroup) v).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
