package com.seldezo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.ibnux.banten.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import app.chat.SessionManager;
import app.core2.AppState;
import app.ui.ScreenId;
import stubs.server.LtPeer;
import stubs.server.StandIns;

/**
 * The status notification's expanded view while Svc runs: its talk button talks to the selected
 * contact (his client gets the message and its audio) through the notification receiver, and a
 * second press ends it.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationPttTest {
    private StandIns standIns;
    private LtPeer bob;
    private ServiceController<Svc> svc;
    private final Application app = RuntimeEnvironment.getApplication();

    /** Alice signed in with bob as her contact, Svc running, bob selected. */
    @Before
    public void startWithBobSelected() throws Exception {
        standIns = SignedInApp.start("alice", "secret-a", "bob", "secret-b");
        bob = SignedInApp.contactWithBob(standIns);
        SessionManager client = AppState.getClient();
        svc = Robolectric.buildService(Svc.class).create();
        client.selectContact(client.getContacts().findUser("bob"), null, null, ScreenId.None);
    }

    @After
    public void stop() throws Exception {
        if (bob != null) {
            bob.close();
        }
        if (svc != null) {
            svc.destroy();
        }
        AppState.getClient().signOut();
        standIns.stop();
    }

    @Test
    public void notificationTalkButtonTalksToTheSelectedContact() throws Exception {
        SignedInApp.waitFor(() -> talkButton(app) != null && talkButton(app).isEnabled());

        talkButton(app).performClick();
        SignedInApp.awaitOn(bob, "message");
        String id = String.valueOf(bob.await("message", 0).get("message_id"));
        SignedInApp.waitFor(() -> bob.packetsOf(id).size() >= 5); // he hears the user talk
        talkButton(app).performClick();
        SignedInApp.awaitOn(bob, "end_message");
        assertEquals(id, String.valueOf(bob.await("end_message", 0).get("message_id")));
    }

    /**
     * A tap on the status notification opens the main screen, and its expanded view's open button
     * the selected contact's talk screen, each through ProxyActivity.
     */
    @Test
    public void notificationTapsOpenTheApp() throws Exception {
        SignedInApp.waitFor(() -> button(app, R.id.openTalkScreenButton) != null);

        Robolectric.buildActivity(ProxyActivity.class, shadowOf(notification(app).contentIntent).getSavedIntent()).create();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        button(app, R.id.openTalkScreenButton).performClick();
        Robolectric.buildActivity(ProxyActivity.class, shadowOf(app).getNextStartedActivity()).create();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    /** The talk button of the status notification's expanded view, as the shade shows it. */
    private static View talkButton(Context app) {
        return button(app, R.id.pttButton);
    }

    private static Notification notification(Context app) {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
    }

    /** A button of the status notification's expanded view, as the shade shows it. */
    private static View button(Context app, int id) {
        Notification n = notification(app);
        if (n == null || n.bigContentView == null) {
            return null;
        }
        return n.bigContentView.apply(app, null).findViewById(id);
    }
}
