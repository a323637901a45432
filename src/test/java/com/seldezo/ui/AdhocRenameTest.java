package com.seldezo.ui;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.channel.AdhocChat;
import app.chat.SessionManager;
import app.core2.AppState;
import stubs.server.LtPeer;
import stubs.server.StandIns;

/**
 * An ad hoc group made in the app shows online at once, and its talk screen's rename (offered
 * while it is online) renames it on the server and in the app.
 */
@RunWith(RobolectricTestRunner.class)
public class AdhocRenameTest {
    private StandIns standIns;
    private LtPeer dave;
    private ActivityController<MainActivity> controller;

    @After
    public void tearDown() {
        AppState.getClient().signOut();
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        if (dave != null) {
            dave.close();
        }
        standIns.stop();
    }

    @Test
    public void createdGroupIsOnlineAndRenames() throws Exception {
        standIns = SignedInApp.start("carol", "secret3", "dave", "secret4");
        standIns.lt().addContacts("carol", "dave");
        dave = LtPeer.signIn(standIns.ltPort(), "dave", "secret4");
        SignedInApp.waitFor(AppState::isReady);
        SessionManager client = SignedInApp.signIn("carol", "secret3");
        // The group, as the new group picker makes one (AdhocGroupTest): online at once, with
        // both members.
        AdhocChat group = SignedInApp.newGroup(client, "plans", "dave");
        SignedInApp.waitFor(() -> group.getStatus() == 2 && group.getOnlineCount() == 2);

        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity home = controller.get();
        RenameContactTest.rename(home, group, "weekend");

        SignedInApp.waitFor(() -> "weekend".equals(standIns.lt().description(group.getName())));
        assertEquals("weekend", group.getAlias());
    }
}
