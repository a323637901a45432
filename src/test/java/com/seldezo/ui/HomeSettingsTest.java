package com.seldezo.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.ibnux.banten.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import app.core2.AppState;
import com.seldezo.ui.settings.root.SettingsRootActivity;
import stubs.server.StandIns;

/**
 * The signed-in home screen's toolbar header opens the settings list (request code 100).
 */
@RunWith(RobolectricTestRunner.class)
public class HomeSettingsTest {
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
    public void headerTapOpensSettings() throws Exception {
        standIns = SignedInApp.start("alice", "secret1");
        SignedInApp.waitFor(AppState::isReady);
        SignedInApp.signIn("alice", "secret1");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity home = controller.get();

        home.findViewById(R.id.actionbar_header).performClick();
        ShadowActivity.IntentForResult next = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(SettingsRootActivity.class.getName(), next.intent.getComponent().getClassName());
        assertEquals(MainActivity.REQUEST_CODE, next.requestCode);
    }
}
