package com.seldezo.ui;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import com.ibnux.banten.R;

import java.util.ArrayList;
import java.util.List;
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
 * The home screen's Recents tab lists a contact who sent a text and a new ad hoc group, named by
 * its other members.
 */
@RunWith(RobolectricTestRunner.class)
public class RecentsTabTest {
    private StandIns standIns;
    private ActivityController<MainActivity> controller;
    private final List<LtPeer> peers = new ArrayList<>();

    @After
    public void tearDown() {
        AppState.getClient().signOut();
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        for (LtPeer peer : peers) {
            peer.close();
        }
        standIns.stop();
    }

    @Test
    public void recentsListTheTextsSenderAndTheNewGroup() throws Exception {
        standIns = SignedInApp.start("alice", "secret1", "bob", "secret2", "carol", "secret3");
        standIns.lt().addContacts("alice", "bob");
        standIns.lt().addContacts("alice", "carol");
        LtPeer bob = LtPeer.signIn(standIns.ltPort(), "bob", "secret2");
        peers.add(bob);
        peers.add(LtPeer.signIn(standIns.ltPort(), "carol", "secret3"));
        SignedInApp.waitFor(AppState::isReady);
        SessionManager client = SignedInApp.signIn("alice", "secret1");
        Contact sender = client.getContactList().findUser("bob");
        bob.command(Map.of("command", "text_message", "to", "alice", "message", "hi", "id", 7, "uid", "t1"));
        bob.await("receipt", 10000);
        // A new group, as the new group picker asks for it.
        Contact group = SignedInApp.newGroup(client, null, "bob", "carol");

        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity home = controller.get();
        // The home lists on the Recents tab (1).
        home.showContacts(null, 1);
        SignedInApp.waitFor(() -> recentsRow(home.findViewById(R.id.main_home), sender) != null
                && recentsRow(home.findViewById(R.id.main_home), group) != null);
        // The group, made with no name, is named by its other members.
        assertEquals("bob, carol", String.valueOf(recentsRow(home.findViewById(R.id.main_home), group).getNameText()));
    }

    /** The recents row under v that shows the contact, if any. */
    private static RecentsListItem recentsRow(android.view.View v, Contact contact) {
        if (v instanceof ListView) {
            ListView list = (ListView) v;
            for (int i = 0; i < list.getCount(); i++) {
                Object row = list.getItemAtPosition(i);
                if (row instanceof RecentsListItem && ((RecentsListItem) row).getContact().sameAs(contact)) {
                    return (RecentsListItem) row;
                }
            }
            return null;
        }
        for (int i = 0; v instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) v).getChildCount(); i++) {
            RecentsListItem row = recentsRow(((android.view.ViewGroup) v).getChildAt(i), contact);
            if (row != null) {
                return row;
            }
        }
        return null;
    }
}
