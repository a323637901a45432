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

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.core2.AppState;
import stubs.server.LtPeer;
import stubs.server.StandIns;

/**
 * The home screen with an account in use, titled with the app's name: the users tab lists the
 * account's contacts by their full names with their status and status message, tapping one opens
 * the contact's talk screen, and Back returns to the lists.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {
    private StandIns standIns;
    private ActivityController<MainActivity> controller;
    private final List<LtPeer> peers = new ArrayList<>();

    @After
    public void tearDown() {
        peers.forEach(LtPeer::close);
        AppState.getClient().signOut();
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        standIns.stop();
    }

    @Test
    public void usersTabListsBobAndOpensHisTalkScreen() throws Exception {
        StandIns.Config c = new StandIns.Config().account("alice", "secret1").account("bob", "secret2").account("carol", "secret3");
        c.httpsPort = 0;
        c.fullNames.put("bob", "Bob Brown");
        standIns = SignedInApp.start(c.contacts("alice", "bob").contacts("alice", "carol"));
        // Bob is busy with a status message, carol away with none.
        peers.add(LtPeer.signIn(standIns.ltPort(), "bob", "secret2"));
        peers.get(0).command(Map.of("command", "status_update", "status", "busy", "status_message", "At lunch"));
        peers.add(LtPeer.signIn(standIns.ltPort(), "carol", "secret3"));
        peers.get(1).command(Map.of("command", "status_update", "status", "away"));
        SignedInApp.waitFor(AppState::isReady);
        SignedInApp.signIn("alice", "secret1");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity home = controller.get();
        assertFalse(home.isFinishing());

        // Rows of the account's list: the full name, the status message, else the status.
        ListView[] users = new ListView[1];
        SignedInApp.waitFor(() -> (users[0] = listShowing(home.findViewById(R.id.main_home), "Bob Brown")) != null
                && rowShowing(users[0], "At lunch") >= 0 && rowShowing(users[0], "Away") >= 0);
        int row = rowShowing(users[0], "Bob Brown");
        assertEquals(row, rowShowing(users[0], "At lunch"));
        assertEquals(home.getString(R.string.app_name), ((TextView) home.findViewById(R.id.actionbar_one_line_title)).getText().toString());
        users[0].performItemClick(null, row, users[0].getAdapter().getItemId(row));
        // The talk screen takes the home screen's place and shows bob.
        SignedInApp.waitFor(() -> textShowing(home.findViewById(R.id.details_contact_wrapper), "Bob Brown") != null);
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
