package com.seldezo.ui;

import static org.junit.Assert.assertEquals;

import java.util.Map;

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
 * An ad hoc group made in the app shows online at once and texts both ways; its talk screen,
 * titled with its name, renames it (offered while it is online) on the server and in the app.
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
        // Texts both ways.
        dave.command(Map.of("command", "channel_text_message", "to", group.getName(), "message", "hi all"));
        assertEquals("hi all", SignedInApp.awaitText(client, group));
        client.sendChannelText(group, "hi dave", null);
        assertEquals("hi dave", dave.await("channel_text_message", 10000).get("message"));

        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity home = controller.get();
        // Its talk screen is titled with its name.
        home.openContact(group, 1);
        SignedInApp.waitFor(() -> "plans".equals(String.valueOf(home.getTitle())));
        RenameContactTest.rename(home, group, "weekend");

        SignedInApp.waitFor(() -> "weekend".equals(standIns.lt().description(group.getName())));
        assertEquals("weekend", group.getAlias());
    }
}
