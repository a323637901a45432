package com.seldezo.ui;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.ibnux.banten.R;
import com.seldezo.ui.widget.LabeledModeControlledEditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import app.core2.AppState;
import stubs.server.StandIns;

/**
 * The account profile's edit and save: the profile goes to the config's profile server (the LT
 * stand-in there, update_profile), which keeps it; editing ends and the screen shows the saved
 * profile, which the account now holds.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileUpdateTest {
    private StandIns standIns;
    private ActivityController<ProfileActivity> profileScreen;

    @After
    public void tearDown() {
        if (profileScreen != null) {
            profileScreen.destroy();
        }
        AppState.getClient().signOut();
        standIns.stop();
    }

    @Test
    public void accountProfileSavedOnServer() throws Exception {
        standIns = SignedInApp.startWithProfileServer("carol", "secret3");
        SignedInApp.waitFor(AppState::isReady);
        SignedInApp.signIn("carol", "secret3");
        CreateChannelTest.useThisClientForProfiles();

        Intent account = new Intent(AppState.getContext(), ProfileActivity.class).putExtra("type", "ACCOUNT");
        profileScreen = Robolectric.buildActivity(ProfileActivity.class, account).setup();
        ProfileActivity profile = profileScreen.get();
        profile.onOptionsItemSelected(new RoboMenuItem(R.id.menu_edit));
        LabeledModeControlledEditText fullName = profile.findViewById(R.id.profile_user_name_edit);
        fullName.getInputView().setText("Carol Jones");
        ((LabeledModeControlledEditText) profile.findViewById(R.id.profile_about_edit)).getInputView().setText("Hiking");
        profile.onOptionsItemSelected(new RoboMenuItem(R.id.menu_apply));

        SignedInApp.waitFor(() -> ProfileActivity.getEditedProfile(profile) == null);
        assertEquals("Carol Jones", fullName.getDisplayText().getText().toString());
        assertEquals("Hiking", standIns.lt().savedProfile("carol").get("about"));
        assertEquals(standIns.lt().savedProfile("carol").get("ts"), AppState.getClient().getAccount().getProfile().getTimestamp());
    }
}
