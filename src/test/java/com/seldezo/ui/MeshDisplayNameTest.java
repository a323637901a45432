package com.seldezo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.MenuItem;

import com.ibnux.banten.R;
import com.seldezo.ui.widget.LabeledModeControlledEditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

import app.core2.AppState;
import stubs.server.StandIns;

/**
 * A work account's own profile (the mesh profile): its menu's Edit and Save, the display name edited
 * and saved reaches the server (update_profile) and shows once editing ends, where the network lists no full name for it.
 */
@RunWith(RobolectricTestRunner.class)
public class MeshDisplayNameTest {
    private StandIns standIns;
    private ActivityController<MeshUserProfileActivity> screen;

    @After
    public void tearDown() {
        if (screen != null) {
            screen.destroy();
        }
        AppState.getClient().signOut();
        standIns.stop();
    }

    @Test
    public void displayNameSavedOnServer() throws Exception {
        standIns = SignedInApp.startWithProfileServer("dave", "secret4");
        // The network lists no full name for him: the screen shows his profile's own name.
        standIns.lt().addAccount("dave", "");
        SignedInApp.waitFor(AppState::isReady);
        SignedInApp.signIn("dave", "secret4", "standin.workhost.example");
        CreateChannelTest.useThisClientForProfiles();

        screen = Robolectric.buildActivity(MeshUserProfileActivity.class).setup();
        MeshUserProfileActivity profile = screen.get();
        // The screen's menu offers Edit, then Save.
        profile.onOptionsItemSelected(shown(profile, R.id.menu_edit));
        LabeledModeControlledEditText displayName = profile.findViewById(R.id.profileDisplayNameEdit);
        displayName.getInputView().setText("Dave Smith");
        profile.onOptionsItemSelected(shown(profile, R.id.menu_save));

        SignedInApp.waitFor(() -> !profile.getHelper().isNameCheckPassed() && !profile.getHelper().getUpdating());
        assertEquals("Dave Smith", standIns.lt().savedProfile("dave").get("name"));
        assertEquals("Dave Smith", displayName.getDisplayText().getText().toString());
    }

    /** The item of the menu the screen prepares, as its toolbar shows it. */
    private static MenuItem shown(MeshUserProfileActivity profile, int id) {
        RoboMenu menu = new RoboMenu(profile);
        profile.onPrepareOptionsMenu(menu);
        assertNotNull(menu.findItem(id));
        return menu.findItem(id);
    }
}
