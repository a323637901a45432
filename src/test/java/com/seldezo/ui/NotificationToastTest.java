package com.seldezo.ui;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import app.core2.AppState;
import stubs.server.LtPeer;
import stubs.server.StandIns;

/**
 * In-app toasts: with the notification settings' visual alerts on, a contact's text shows a toast
 * naming him, through the alert player and NotificationHelper.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationToastTest {
    private StandIns standIns;
    private LtPeer bob;

    @After
    public void tearDown() {
        bob.close();
        AppState.getClient().signOut();
        standIns.stop();
    }

    @Test
    public void contactsTextShowsAToast() throws Exception {
        standIns = SignedInApp.start("alice", "secret-a", "bob", "secret-b");
        bob = SignedInApp.contactWithBob(standIns);
        // The notification settings' "visual alerts in background" switch.
        AppState.getConfig().notificationIncomingEntry().setValue(true);

        bob.command(Map.of("command", "text_message", "to", "alice", "message", "hi there", "id", 7, "uid", "t1"));
        SignedInApp.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Message from bob: hi there", ShadowToast.getTextOfLatestToast());
    }
}
