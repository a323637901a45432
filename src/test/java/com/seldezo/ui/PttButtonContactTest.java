package com.seldezo.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import com.ibnux.banten.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import app.buttons.TalkMode;
import app.buttons2.HardwareButton;
import app.chat.AppServices;
import app.chat.SessionManager;
import app.core2.AppState;
import stubs.server.StandIns;

/**
 * A saved PTT button's configure screen, opened from the PTT buttons list, with the key's controls
 * only: its contact slot's last item opens the contact picker, and the contact picked there
 * becomes the button's contact.
 */
@RunWith(RobolectricTestRunner.class)
public class PttButtonContactTest {
    private StandIns standIns;
    private ActivityController<PttButtonsActivity> list;
    private ActivityController<PttButtonConfigureActivity> configure;

    @Before
    public void setUp() throws Exception {
        SignedInApp.freshButtonManager();
    }

    @After
    public void tearDown() {
        AppState.getClient().signOut();
        if (configure != null) {
            configure.pause().stop().destroy();
        }
        if (list != null) {
            list.pause().stop().destroy();
        }
        standIns.stop();
    }

    @Test
    public void pickedContactBecomesTheButtonsContact() throws Exception {
        standIns = SignedInApp.start("alice", "secret-a", "bob", "secret-b");
        standIns.lt().addContacts("alice", "bob");
        SessionManager client = SignedInApp.signIn("alice", "secret-a");
        SignedInApp.waitFor(() -> client.getContacts().findUser("bob") != null);
        // The device's PTT key, saved as the add-button screen saves it.
        HardwareButton key = new HardwareButton(AppServices.getProxy().nextId(), "5007", TalkMode.HOLD_TO_TALK, true);
        AppState.getPttButtons().isButtonActive(key);
        list = Robolectric.buildActivity(PttButtonsActivity.class).setup();
        ListView rows = list.get().findViewById(R.id.pttButtonsList);
        // The key's row opens its configure screen.
        Intent open = null;
        for (int i = 0; i < rows.getCount() && (open == null || !key.getId().equals(open.getStringExtra("buttonId"))); i++) {
            rows.performItemClick(null, i, rows.getItemIdAtPosition(i));
            open = shadowOf(list.get()).getNextStartedActivity();
        }
        assertEquals(PttButtonConfigureActivity.class.getName(), open.getComponent().getClassName());
        configure = Robolectric.buildActivity(PttButtonConfigureActivity.class, open).setup();
        // A key's screen shows none of the VOX button's controls.
        for (int vox : new int[] {R.id.showCheckBox, R.id.keepEnabledCheckBox, R.id.sensitivityValueTextView,
                R.id.voiceTailoringSeekBar, R.id.activationTimeSpinner, R.id.deactivationTimeSpinner}) {
            assertEquals(View.GONE, configure.get().findViewById(vox).getVisibility());
        }
        Spinner slot = configure.get().findViewById(R.id.buttonContactSpinner);
        slot.setSelection(slot.getAdapter().getCount() - 1);
        ShadowActivity.IntentForResult[] pick = new ShadowActivity.IntentForResult[1];
        SignedInApp.waitFor(() -> (pick[0] = shadowOf(configure.get()).getNextStartedActivityForResult()) != null);
        assertEquals("android.intent.action.PICK", pick[0].intent.getAction());

        // The picker's answer, handed on as the system does.
        shadowOf(configure.get()).receiveResult(pick[0].intent, Activity.RESULT_OK,
                new Intent().putExtra("CONTACT_NAME", "bob").putExtra("CONTACT_TYPE", 0));
        String bob = client.getContacts().findUser("bob").getId();
        assertEquals(bob, AppState.getPttButtons().findButtonById(key.getId()).resolveAccount(0, client.getCurrentUser().getId()));
    }
}
