package com.seldezo.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.ibnux.banten.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.core2.AppState;
import stubs.server.StandIns;

/**
 * The PTT buttons screen's add button opens the add-button screen, which waits for a key: the
 * device's PTT key pressed there (its com.seldezo.ptt broadcasts) is saved as a button and the
 * screen closes.
 */
@RunWith(RobolectricTestRunner.class)
public class AddPttButtonTest {
    private StandIns standIns;
    private ActivityController<PttButtonsActivity> list;
    private ActivityController<AddPttButtonActivity> add;

    @Before
    public void setUp() throws Exception {
        SignedInApp.freshButtonManager();
    }

    @After
    public void tearDown() {
        AppState.getClient().signOut();
        if (add != null) {
            add.pause().stop().destroy();
        }
        if (list != null) {
            list.pause().stop().destroy();
        }
        standIns.stop();
    }

    @Test
    public void pressedKeyIsSavedAsAButton() throws Exception {
        standIns = SignedInApp.start("alice", "secret-a");
        SignedInApp.signIn("alice", "secret-a");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.ACCESS_COARSE_LOCATION",
                "android.permission.ACCESS_FINE_LOCATION", "android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT");
        list = Robolectric.buildActivity(PttButtonsActivity.class).setup();
        int before = AppState.getPttButtons().getButtons().size();
        list.get().findViewById(R.id.fab).performClick();
        Intent next = shadowOf(list.get()).getNextStartedActivity();
        assertEquals(AddPttButtonActivity.class.getName(), next.getComponent().getClassName());
        add = Robolectric.buildActivity(AddPttButtonActivity.class, next).setup();

        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.seldezo.ptt.down"));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.seldezo.ptt.up"));
        SignedInApp.waitFor(() -> add.get().isFinishing());
        assertEquals(before + 1, AppState.getPttButtons().getButtons().size());
    }
}
