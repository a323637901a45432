package com.seldezo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import analytics.ContactEvent;
import app.channel.ChatUser;
import app.chat.SessionManager;
import app.core2.AppState;
import stubs.server.StandIns;

/**
 * The MDM user-interaction restriction: the management's disable broadcast restricts a work
 * account's device, whose talk screen then sends no location; the enable broadcast lifts it.
 */
@RunWith(RobolectricTestRunner.class)
public class UserInteractionRestrictionTest {
    private StandIns standIns;
    private SessionManager client;
    private ActivityController<MainActivity> controller;

    @After
    public void tearDown() {
        client.signOut();
        controller.pause().stop().destroy();
        standIns.stop();
    }

    @Test
    public void aRestrictedDeviceSendsNoLocation() throws Exception {
        standIns = SignedInApp.start("alice", "secret-a", "bob", "secret-b");
        SignedInApp.waitFor(AppState::isReady);
        client = SignedInApp.signIn("alice", "secret-a", "standin.workhost.example");
        client.addContact("bob", false, ContactEvent.Source.SEARCH_USER);
        SignedInApp.waitFor(() -> client.getContactList().findUser("bob") != null);
        ChatUser bob = client.getContactList().findUser("bob");
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity home = controller.get();
        shadowOf(app).clearNextStartedActivities();

        app.sendBroadcast(new Intent("com.seldezo.intent.userInteractions.disable").putExtra("reason", "Driving"));
        ShadowLooper.idleMainLooper();
        home.sendLocation(bob);
        assertNull(shadowOf(app).getNextStartedActivity());

        app.sendBroadcast(new Intent("com.seldezo.intent.userInteractions.enable"));
        ShadowLooper.idleMainLooper();
        home.sendLocation(bob);
        assertEquals(SendLocationActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
