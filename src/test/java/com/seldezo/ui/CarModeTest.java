package com.seldezo.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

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
 * tap there talks to the selected contact (his client gets the message) and a second tap ends it;
 * a left swipe selects the next contact, whose name the screen then shows.
 */
@RunWith(RobolectricTestRunner.class)
public class CarModeTest {
    @Test
    public void carScreenTapTalksToTheSelectedContactAndASwipeSelectsTheNext() throws Exception {
        StandIns standIns = SignedInApp.start("alice", "secret-a", "bob", "secret-b", "carol", "secret-c");
        standIns.lt().addContacts("alice", "bob");
        standIns.lt().addContacts("alice", "carol");
        ActivityController<MainActivity> main = null;
        ActivityController<CarModeActivity> car = null;
        try (LtPeer bob = LtPeer.signIn(standIns.ltPort(), "bob", "secret-b")) {
            SignedInApp.waitFor(AppState::isReady);
            AppState.getConfig().enableCarModeEntry().setValue(true);
            // The knob mode whose next item is the next user (ButtonNavigator.onUnmuted).
            AppState.getConfig().hardwareKnobModeEntry().setValue("recents");
            SessionManager client = SignedInApp.signIn("alice", "secret-a");
            SignedInApp.waitFor(() -> client.getContacts().findUser("bob") != null && client.getContacts().findUser("carol") != null);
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

            TextView name = car.get().findViewById(R.id.contactName);
            assertEquals("bob", name.getText().toString());
            swipeLeft(car.get());
            SignedInApp.waitFor(() -> client.getMediaManager().getContact() == client.getContacts().findUser("carol"));
            assertEquals("carol", name.getText().toString());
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

    /** A finger swept quickly from right to left across the screen. */
    private static void swipeLeft(CarModeActivity car) {
        long now = SystemClock.uptimeMillis();
        car.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 400, 300, 0));
        car.onTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, 250, 300, 0));
        car.onTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_MOVE, 100, 300, 0));
        car.onTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 50, 300, 0));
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
