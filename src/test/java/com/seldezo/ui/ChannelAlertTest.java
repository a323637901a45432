package com.seldezo.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import android.widget.PopupWindow;
import android.widget.Spinner;

import com.ibnux.banten.R;

import app.channel.Channel2;
import app.chat.SessionManager;
import app.core2.AppState;
import stubs.server.StandIns;

/**
 * A channel's alerts, picked in its talk screen's options: the menu shows the level the server
 * gives (get_channel_alert), and the level picked goes to the server (set_channel_alert), which
 * keeps it for the account; the channel here takes it once the server answered.
 */
@RunWith(RobolectricTestRunner.class)
public class ChannelAlertTest {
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
    public void pickedAlertLevelReachesTheServer() throws Exception {
        standIns = SignedInApp.start("alice", "secret1", "bob", "secret2");
        standIns.lt().addChannel("team", "bob", false, List.of("alice", "bob"));
        SignedInApp.waitFor(AppState::isReady);
        SessionManager client = SignedInApp.signIn("alice", "secret1");
        Channel2 team = SignedInApp.connectChannel(client, "team");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity home = controller.get();
        home.openContact(team, 1);
        SignedInApp.waitFor(() -> home.getCurrentContact() != null);

        Spinner[] alerts = new Spinner[1];
        SignedInApp.waitFor(() -> {
            home.findViewById(R.id.details_button_options).performClick();
            PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            alerts[0] = menu == null ? null : menu.getContentView().findViewById(R.id.alerts_spin);
            return alerts[0] != null && alerts[0].isEnabled() && alerts[0].getCount() == 4;
        });
        assertEquals(0, team.getAlertLevel());
        // The user picks "online" (2).
        alerts[0].getOnItemSelectedListener().onItemSelected(alerts[0], null, 2, 2);
        SignedInApp.waitFor(() -> standIns.lt().alertLevel("team", "alice") == 2 && team.getAlertLevel() == 2);
    }
}
