package com.seldezo.ui;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import androidx.appcompat.app.AlertDialog;
import android.content.DialogInterface;

import com.ibnux.banten.R;

import app.channel.AdhocChat;
import app.chat.SessionManager;
import app.core2.AppState;
import stubs.server.StandIns;

/**
 * An ad hoc group left from the home screen's contact menu: its delete item asks to leave, and yes
 * sends leave_conversation; the server takes the account off the group and the list drops it.
 */
@RunWith(RobolectricTestRunner.class)
public class LeaveGroupTest {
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
    public void leftGroupLeavesTheServerAndTheList() throws Exception {
        standIns = SignedInApp.start("carol", "secret3", "dave", "secret4");
        standIns.lt().addContacts("carol", "dave");
        SignedInApp.waitFor(AppState::isReady);
        SessionManager client = SignedInApp.signIn("carol", "secret3");
        // The group, as the new group picker makes one (AdhocGroupTest).
        AdhocChat group = SignedInApp.newGroup(client, "plans", "dave");
        assertTrue(standIns.lt().contacts("carol").contains(group.getName()));

        controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.get().handleContactMenu(group, R.id.menu_delete_contact, null, null);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(confirm);
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        SignedInApp.waitFor(() -> !standIns.lt().contacts("carol").contains(group.getName())
                && client.getConversation().findContact(c -> c instanceof AdhocChat) == null);
    }
}
