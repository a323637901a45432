package com.seldezo.ui;

import static org.junit.Assert.assertEquals;

import android.provider.ContactsContract;
import android.widget.ListView;

import com.ibnux.banten.R;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.chat.SessionManager;
import app.core2.AppState;
import stubs.server.LtPeer;
import stubs.server.StandIns;

/**
 * A channel's address book screen, as a created channel opens it (SeldezoActivity.openImportUsers):
 * it lists the account's contacts not yet in the channel before the device's, and a contact's
 * invite button invites him into the channel: his client, online, gets the channel_invite.
 */
@RunWith(RobolectricTestRunner.class)
public class ChannelInviteTest {
    private StandIns standIns;
    private ActivityController<ImportUsersActivity> controller;

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        AppState.getClient().signOut();
        standIns.stop();
    }

    @Test
    public void contactIsInvitedIntoTheChannel() throws Exception {
        Robolectric.setupContentProvider(ImportUsersTest.DeviceContacts.class, ContactsContract.AUTHORITY);
        standIns = SignedInApp.start("alice", "secret-a", "bob", "secret-b");
        standIns.lt().addChannel("team", "alice", false, List.of("alice"));
        LtPeer bob = SignedInApp.contactWithBob(standIns);
        SessionManager client = AppState.getClient();
        SignedInApp.waitFor(() -> client.getContactList().findUser("bob").getStatus() == 2);
        SignedInApp.connectChannel(client, "team");

        controller = Robolectric.buildActivity(ImportUsersActivity.class,
                ImportUsersActivity.createIntent(SeldezoBaseApplication.getInstance(), false, "team")).setup();
        ListView list = ImportUsersTest.listOf(controller.get());
        // His row among the device's contacts, once the list is read.
        SignedInApp.waitFor(() -> {
            try {
                return ImportUsersTest.row(list, "bob") != null;
            } catch (AssertionError notYet) {
                return false;
            }
        });
        ImportUsersTest.row(list, "bob").findViewById(R.id.invite_btn).performClick();

        assertEquals("team", SignedInApp.awaitOn(bob, "channel_invite").get("name"));
    }
}
