package com.seldezo.ui;

import static org.junit.Assert.assertNotNull;

import com.ibnux.banten.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.chat.SessionManager;
import app.core2.AppState;
import stubs.server.StandIns;

/**
 * A contact the server keeps for the account comes with the sign-in reply: signed in on a device
 * that never saw it, the account's list and the home screen's users tab show it.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInContactsTest {
    private StandIns standIns;
    private ActivityController<MainActivity> controller;

    @After
    public void tearDown() {
        AppState.getClient().signOut();
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        standIns.stop();
    }

    @Test
    public void serverContactShowsAfterSignIn() throws Exception {
        standIns = SignedInApp.start("carol", "secret3", "dave", "secret4");
        standIns.lt().addContacts("carol", "dave");
        SignedInApp.waitFor(AppState::isReady);
        SessionManager client = SignedInApp.signIn("carol", "secret3");
        assertNotNull(client.getContacts().findUser("dave"));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        SignedInApp.waitFor(() -> HomeScreenTest.listShowing(controller.get().findViewById(R.id.main_home), "dave") != null);
    }
}
