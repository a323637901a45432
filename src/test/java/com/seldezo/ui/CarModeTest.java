package com.seldezo.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.ibnux.banten.R;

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
 * Car mode: with the car mode setting on, the talk screen's car button opens the car screen; a
 * tap there talks to the selected contact (his client gets the message) and a second tap ends it.
 */
@RunWith(RobolectricTestRunner.class)
public class CarModeTest {
    @Test
    public void carScreenTapTalksToTheSelectedContact() throws Exception {
        StandIns standIns = SignedInApp.start("alice", "secret-a", "bob", "secret-b");
        standIns.lt().addContacts("alice", "bob");
        ActivityController<MainActivity> main = null;
        ActivityController<CarModeActivity> car = null;
        try (LtPeer bob = LtPeer.signIn(standIns.ltPort(), "bob", "secret-b")) {
            SignedInApp.waitFor(AppState::isReady);
            AppState.getConfig().enableCarModeEntry().setValue(true);
            SessionManager client = SignedInApp.signIn("alice", "secret-a");
            SignedInApp.waitFor(() -> client.getContacts().findUser("bob") != null);
            Contact contact = client.getContacts().findUser("bob");
            main = Robolectric.buildActivity(MainActivity.class).setup();
            MainActivity home = main.get();
            home.openContact(contact, 1);
            SignedInApp.waitFor(() -> home.findViewById(R.id.details_button_car_mode).getVisibility() == View.VISIBLE);
            home.findViewById(R.id.details_button_car_mode).performClick();

            Intent intent = shadowOf(home).getNextStartedActivity();
            car = Robolectric.buildActivity(CarModeActivity.class, intent).setup();
            tap(car.get());
            SignedInApp.awaitOn(bob, "message");
            tap(car.get());
            SignedInApp.awaitOn(bob, "end_message");
            assertEquals(String.valueOf(bob.await("message", 0).get("message_id")),
                    String.valueOf(bob.await("end_message", 0).get("message_id")));
        } finally {
            if (car != null) {
                car.pause().stop().destroy();
            }
            if (main != null) {
                main.pause().stop().destroy();
            }
            AppState.getClient().signOut();
            standIns.stop();
        }
    }

    /** A finger down and up on the screen; the tap counts once no second tap follows. */
    private static void tap(CarModeActivity car) {
        long now = SystemClock.uptimeMillis();
        car.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
        car.onTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 100, 100, 0));
        long end = now + 1000;
        SignedInApp.waitFor(() -> SystemClock.uptimeMillis() > end);
    }
}
