package com.seldezo.ui;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import com.ibnux.banten.R;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.chat.SessionManager;
import app.core2.AppState;
import stubs.server.LtPeer;

/**
 * A channel's address book screen, as a created channel opens it (SeldezoActivity.openImportUsers):
 * it lists the account's contacts not yet in the channel before the device's, and a contact's
 * invite button invites him into the channel: his client, online, gets the channel_invite.
 */
@RunWith(RobolectricTestRunner.class)
public class ChannelInviteTest {
    @Rule
    public final SignedInApp.Screen<ImportUsersActivity> screen = new SignedInApp.Screen<>();

    @Test
    public void contactIsInvitedIntoTheChannel() throws Exception {
        screen.standIns = SignedInApp.start("alice", "secret-a", "bob", "secret-b");
        screen.standIns.lt().addChannel("team", "alice", false, List.of("alice"));
        LtPeer bob = SignedInApp.contactWithBob(screen.standIns);
        SessionManager client = AppState.getClient();
        SignedInApp.waitFor(() -> client.getContactList().findUser("bob").getStatus() == 2);
        SignedInApp.connectChannel(client, "team");

        ListView list = SignedInApp.addressBook(screen, "team");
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
