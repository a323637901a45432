package com.seldezo.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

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

import analytics.ContactEvent;
import app.chat.SessionManager;
import app.core2.AppState;
import stubs.server.StandIns;

/**
 * The home screen's contact menu: Delete contact (and a channel's Delete channel) asks first; yes
 * removes the contact on the server and from the list. Resend contact request asks the server to add
 * a user still awaiting his answer again.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoveContactTest {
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
    public void deleteContactFromMenuAfterConfirmation() throws Exception {
        standIns = SignedInApp.start("alice", "secret1", "bob", "secret2");
        standIns.lt().addContacts("alice", "bob");
        SignedInApp.waitFor(AppState::isReady);
        SessionManager client = SignedInApp.signIn("alice", "secret1");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity home = controller.get();
        ListView[] users = new ListView[1];
        SignedInApp.waitFor(() -> (users[0] = HomeScreenTest.listShowing(home.findViewById(R.id.main_home), "bob")) != null);

        AlertDialog confirm = confirmFromMenu(users[0], "bob", "Delete contact");
        assertTrue(standIns.lt().contacts("alice").contains("bob"));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        SignedInApp.waitFor(() -> !standIns.lt().contacts("alice").contains("bob"));
        assertNull(client.getContacts().findUser("bob"));
        assertFalse(confirm.isShowing());
    }

    @Test
    public void resendContactRequestFromMenu() throws Exception {
        standIns = SignedInApp.start("alice", "secret1", "bob", "secret2");
        SignedInApp.waitFor(AppState::isReady);
        SessionManager client = SignedInApp.signIn("alice", "secret1");
        // bob in the list, awaiting his answer, with no request on the server.
        client.addContact("bob", false, null, false, true, null);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity home = controller.get();
        ListView[] users = new ListView[1];
        SignedInApp.waitFor(() -> (users[0] = HomeScreenTest.listShowing(home.findViewById(R.id.main_home), "bob")) != null);
        assertFalse(standIns.lt().contacts("alice").contains("bob"));

        confirmFromMenu(users[0], "bob", "Resend contact request");
        SignedInApp.waitFor(() -> standIns.lt().contacts("alice").contains("bob") && standIns.lt().contacts("bob").contains("alice"));
    }

    @Test
    public void deleteChannelFromMenuAfterConfirmation() throws Exception {
        standIns = SignedInApp.start("alice", "secret1", "bob", "secret2");
        // bob's channel: the menu offers Delete channel for a channel the user does not own.
        standIns.lt().addChannel("team", "bob", false, List.of("alice", "bob"));
        SignedInApp.waitFor(AppState::isReady);
        SessionManager client = SignedInApp.signIn("alice", "secret1");
        client.addChannel("team", "", false, ContactEvent.Source.SEARCH_CHANNEL);
        SignedInApp.waitFor(() -> client.getContactList().findChannel("team") != null);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity home = controller.get();
        home.showContacts(null, 3);
        ListView[] channels = new ListView[1];
        SignedInApp.waitFor(() -> (channels[0] = HomeScreenTest.listShowing(home.findViewById(R.id.main_home), "team")) != null);

        // Yes removes the channel on the server; once it answers, the channel leaves the list.
        confirmFromMenu(channels[0], "team", "Delete channel").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SignedInApp.waitFor(() -> client.getContactList().findChannel("team") == null);
    }

    /** A long press on the row opens its menu; the item opens the confirmation. */
    static AlertDialog confirmFromMenu(ListView list, String name, String itemText) {
        int row = row(list, name);
        list.getOnItemLongClickListener().onItemLongClick(list, null, row, list.getAdapter().getItemId(row));
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        int item = row(menu, itemText);
        menu.performItemClick(menu.getAdapter().getView(item, null, menu), item, menu.getAdapter().getItemId(item));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The first row of the list that shows the text. */
    static int row(ListView list, String text) {
        for (int i = 0; i < list.getCount(); i++) {
            if (shows(list.getAdapter().getView(i, null, list), text)) {
                return i;
            }
        }
        throw new AssertionError("no row shows " + text);
    }

    private static boolean shows(View v, String text) {
        if (v instanceof TextView) {
            return ((TextView) v).getText().toString().contains(text);
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (shows(((ViewGroup) v).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }
}
