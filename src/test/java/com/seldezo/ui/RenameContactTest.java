package com.seldezo.ui;

import android.content.DialogInterface;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.ibnux.banten.R;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import app.channel.Channel2;
import app.contacts.model.Contact;
import app.chat.SessionManager;
import app.core2.AppState;
import stubs.server.StandIns;

/**
 * The talk screen's actions menu renames a contact and a channel in the account's list
 * (edit_buddy_list): the server keeps the names, and the app shows them.
 */
@RunWith(RobolectricTestRunner.class)
public class RenameContactTest {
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
    public void renamesAContactAndAChannel() throws Exception {
        standIns = SignedInApp.start("carol", "secret3", "dave", "secret4");
        standIns.lt().addContacts("carol", "dave");
        standIns.lt().addChannel("hikers", "dave", false, List.of("carol", "dave"));
        SignedInApp.waitFor(AppState::isReady);
        SessionManager client = SignedInApp.signIn("carol", "secret3");
        SignedInApp.waitFor(() -> client.getContactList().findUser("dave") != null);
        Channel2 hikers = SignedInApp.connectChannel(client, "hikers");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity home = controller.get();

        Contact dave = client.getContactList().findUser("dave");
        rename(home, dave, "Dave from work");
        SignedInApp.waitFor(() -> "Dave from work".equals(standIns.lt().listedName("carol", "dave")));
        SignedInApp.waitFor(() -> "Dave from work".equals(dave.getDisplayName()));

        rename(home, hikers, "Weekend hikes");
        SignedInApp.waitFor(() -> "Weekend hikes".equals(standIns.lt().listedName("carol", "hikers")));
        SignedInApp.waitFor(() -> "Weekend hikes".equals(hikers.getDisplayName()));
    }

    /** Renames the contact from his talk screen's actions menu, as a user types the name and saves. */
    static void rename(MainActivity home, Contact contact, String name) {
        home.openContact(contact, 1);
        SignedInApp.waitFor(() -> home.getCurrentContact() == contact);
        SignedInApp.popupItem(home.findViewById(R.id.details_button_actions), R.id.details_menu_rename).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit)).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }
}
