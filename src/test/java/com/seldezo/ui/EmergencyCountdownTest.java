package com.seldezo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.ibnux.banten.R;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import app.chat.SessionManager;
import app.core2.AppState;
import stubs.server.LtPeer;
import stubs.server.StandIns;

/**
 * The talk screen's emergency button opens the countdown dialog: its cancel button stops the
 * countdown and nothing is sent; the next countdown runs out and the emergency reaches the channel;
 * the screen's exit button asks first, and its exit ends the emergency on the channel.
 */
@RunWith(RobolectricTestRunner.class)
public class EmergencyCountdownTest {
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
    public void cancelStopsTheCountdownItsEndSendsAndExitEnds() throws Exception {
        standIns = SignedInApp.start("alice", "secret-a", "bob", "secret-b");
        standIns.lt().addChannel("sos", "bob", false, List.of("bob"));
        bob = LtPeer.signIn(standIns.ltPort(), "bob", "secret-b");
        SignedInApp.waitFor(AppState::isReady);
        SessionManager client = SignedInApp.signIn("alice", "secret-a");
        AppState.getConfig().emergencyButtonChannelNameEntry().setValue("sos");
        SignedInApp.connectChannel(client, "sos");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity home = controller.get();
        home.openContact(client.getContactList().findChannel("sos"), 1);
        View button = home.findViewById(R.id.send_emergency_portrait);
        SignedInApp.waitFor(() -> button.getVisibility() == View.VISIBLE);

        Dialog first = press(button);
        first.findViewById(R.id.cancelButton).performClick();
        // Longer than the countdown: nothing is sent.
        long cancelled = SystemClock.uptimeMillis();
        SignedInApp.waitFor(() -> SystemClock.uptimeMillis() > cancelled + 6000);
        assertNull(bob.await("emergency_start", 0));

        Dialog second = press(button);
        SignedInApp.waitFor(() -> !second.isShowing());
        assertEquals("alice", bob.await("emergency_start", 10000).get("author"));

        View exit = home.findViewById(R.id.details_exit_emergency_button);
        SignedInApp.waitFor(() -> exit.getVisibility() == View.VISIBLE);
        exit.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.exitButton).performClick();
        assertNotNull(bob.await("emergency_end", 10000));
    }

    /** Holds the button down until the countdown dialog shows. */
    private static Dialog press(View button) {
        Dialog before = ShadowDialog.getLatestDialog();
        long now = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        SignedInApp.waitFor(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }
}
