package com.seldezo.ui;

import android.content.Intent;
import android.widget.ViewFlipper;

import com.ibnux.banten.R;

import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

import app.chat.SessionManager;
import app.contacts.model.Contact;
import app.core2.AppState;
import app.ui.MainTab;
import stubs.server.LtPeer;
import stubs.server.StandIns;

/**
 * The profile of a user who is in the recents but no longer a contact offers Show history: its
 * show-contact broadcast reaches the home screen's MainIntentReceiver, which opens his history.
 */
@RunWith(RobolectricTestRunner.class)
public class ShowHistoryBroadcastTest {
    private StandIns standIns;
    private LtPeer bob;
    private ActivityController<MainActivity> controller;
    private ActivityController<ProfileActivity> profile;

    @After
    public void tearDown() {
        AppState.getClient().signOut();
        if (profile != null) {
            profile.destroy();
        }
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        bob.close();
        standIns.stop();
    }

    @Test
    public void profilesShowHistoryOpensTheHistoryOnTheHomeScreen() throws Exception {
        standIns = SignedInApp.start("alice", "secret-a", "bob", "secret-b");
        bob = SignedInApp.contactWithBob(standIns);
        SessionManager client = AppState.getClient();
        Contact sender = client.getContactList().findUser("bob");
        bob.command(Map.of("command", "text_message", "to", "alice", "message", "hi", "id", 7, "uid", "t1"));
        SignedInApp.waitFor(() -> client.getRecents().findContact(sender.getId()) != null);
        client.removeItem(sender);
        SignedInApp.waitFor(() -> client.getContacts().findUser("bob") == null);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity home = controller.get();

        Intent contact = new Intent(AppState.getContext(), ProfileActivity.class)
                .putExtra("type", "CONTACT").putExtra("contact_name", "bob").putExtra("contact_type", 0);
        profile = Robolectric.buildActivity(ProfileActivity.class, contact).setup();
        RoboMenu menu = new RoboMenu(profile.get());
        SignedInApp.waitFor(() -> profile.get().onPrepareOptionsMenu(menu) && menu.findItem(R.id.menu_show_history) != null);
        profile.get().onOptionsItemSelected(menu.findItem(R.id.menu_show_history));

        ViewFlipper tabs = home.findViewById(R.id.details_flipper);
        SignedInApp.waitFor(() -> home.getCurrentContact() != null && sender.getId().equals(home.getCurrentContact().getId())
                && MainTab.fromIndex(tabs.getDisplayedChild()) == MainTab.HISTORY);
    }
}
