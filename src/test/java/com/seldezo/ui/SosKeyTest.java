package com.seldezo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;

import app.chat.SessionManager;
import app.core2.AppState;
import stubs.server.LtPeer;
import stubs.server.StandIns;

/**
 * The device's SOS key broadcast, as the manifest's PttButtonReceiver gets it, starts the
 * emergency countdown on the emergency channel; a screen that resumes then brings up the
 * emergency screen.
 */
@RunWith(RobolectricTestRunner.class)
public class SosKeyTest {
    private StandIns standIns;
    private LtPeer bob;
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        SignedInApp.freshButtonManager();
    }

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
    public void sosKeyStartsTheCountdown() throws Exception {
        standIns = SignedInApp.start("alice", "secret-a", "bob", "secret-b");
        standIns.lt().addChannel("sos", "bob", false, List.of("bob"));
        bob = LtPeer.signIn(standIns.ltPort(), "bob", "secret-b");
        SessionManager client = SignedInApp.signIn("alice", "secret-a");
        AppState.getConfig().emergencyButtonChannelNameEntry().setValue("sos");
        SignedInApp.connectChannel(client, "sos");

        controller = Robolectric.buildActivity(MainActivity.class).setup();

        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.seldezo.intent.buttonSOS.down"));
        SignedInApp.waitFor(() -> client.getEmergencyManager().isCountdownActive());
        controller.pause().resume();
        Intent started;
        do {
            started = shadowOf(controller.get()).getNextStartedActivity();
        } while (started != null && !SendEmergencyAlertActivity.class.getName().equals(started.getComponent().getClassName()));
        assertEquals(SendEmergencyAlertActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void extKeyOneIsAnSosKey() throws Exception {
        standIns = SignedInApp.start("alice", "secret-a", "bob", "secret-b");
        bob = SignedInApp.sosWithBob(standIns);
        SessionManager client = AppState.getClient();
        controller = Robolectric.buildActivity(MainActivity.class).setup();

        // An Inrico device's SOS key.
        ShadowBuild.setBrand("Inrico");
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.android.extKey.one.down"));
        SignedInApp.waitFor(() -> client.getEmergencyManager().isCountdownActive());
    }

    @Test
    public void emergencyScreenWithoutACountdownCloses() throws Exception {
        standIns = SignedInApp.start("alice", "secret-a", "bob", "secret-b");
        bob = SignedInApp.sosWithBob(standIns);

        assertTrue(Robolectric.buildActivity(SendEmergencyAlertActivity.class).setup().get().isFinishing());
    }
}
