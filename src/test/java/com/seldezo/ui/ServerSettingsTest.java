package com.seldezo.ui;

import android.view.View;

import com.ibnux.banten.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.chat.SessionManager;
import app.core2.AppState;
import stubs.server.StandIns;

/**
 * The server's settings of the account come with its list at sign-in and apply over the local
 * ones: car mode, off on the device, turned on by the server shows the talk screen's car button.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerSettingsTest {
    @Test
    public void aSettingTheServerSendsApplies() throws Exception {
        StandIns standIns = SignedInApp.start("alice", "secret-a", "bob", "secret-b");
        standIns.lt().addContacts("alice", "bob");
        standIns.lt().setting("alice", "enableCarMode", true);
        ActivityController<MainActivity> main = null;
        try {
            SignedInApp.waitFor(AppState::isReady);
            AppState.getConfig().enableCarModeEntry().setValue(false);
            SessionManager client = SignedInApp.signIn("alice", "secret-a");
            SignedInApp.waitFor(() -> client.getContacts().findUser("bob") != null);
            main = Robolectric.buildActivity(MainActivity.class).setup();
            MainActivity home = main.get();
            home.openContact(client.getContacts().findUser("bob"), 1);
            SignedInApp.waitFor(() -> home.findViewById(R.id.details_button_car_mode).getVisibility() == View.VISIBLE);
        } finally {
            if (main != null) {
                main.pause().stop().destroy();
            }
            AppState.getClient().signOut();
            standIns.stop();
        }
    }
}
