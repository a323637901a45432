package com.seldezo.ui;

import android.widget.ListView;

import com.ibnux.banten.R;

import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.chat.SessionManager;
import app.contacts.model.Contact;
import app.core2.AppState;
import stubs.server.LtPeer;
import stubs.server.StandIns;

/**
 * The Recents tab's menu: Delete from recents takes the conversation of a contact who sent a text
 * off the recents.
 */
@RunWith(RobolectricTestRunner.class)
public class RecentsDeleteTest {
    private StandIns standIns;
    private LtPeer bob;
    private ActivityController<MainActivity> controller;

    @After
    public void tearDown() {
        AppState.getClient().signOut();
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        bob.close();
        standIns.stop();
    }

    @Test
    public void deleteFromRecentsRemovesTheConversation() throws Exception {
        standIns = SignedInApp.start("alice", "secret-a", "bob", "secret-b");
        bob = SignedInApp.contactWithBob(standIns);
        SessionManager client = AppState.getClient();
        Contact sender = client.getContactList().findUser("bob");
        bob.command(Map.of("command", "text_message", "to", "alice", "message", "hi", "id", 7, "uid", "t1"));
        SignedInApp.waitFor(() -> client.getRecents().findContact(sender.getId()) != null);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity home = controller.get();
        home.showContacts(null, 1);
        ListView[] recents = new ListView[1];
        SignedInApp.waitFor(() -> (recents[0] = HomeScreenTest.listShowing(home.findViewById(R.id.main_home), "hi")) != null);

        RemoveContactTest.confirmFromMenu(recents[0], "hi", "Delete from recents");
        SignedInApp.waitFor(() -> client.getRecents().findContact(sender.getId()) == null);
    }
}
