package com.seldezo.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.ibnux.banten.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

import app.core2.AppState;
import stubs.server.StandIns;

/**
 * The account profile's private info button opens the screen, which shows the e-mail and phone the
 * server holds (get_user_info) and saves an edit to the server (update_info).
 */
@RunWith(RobolectricTestRunner.class)
public class PrivateInfoTest {
    private StandIns standIns;

    @After
    public void tearDown() {
        AppState.getClient().signOut();
        standIns.stop();
    }

    @Test
    public void profileShowsAndSavesPrivateInfo() throws Exception {
        standIns = SignedInApp.start("carol", "secret3");
        standIns.lt().privateInfo("carol", "carol@example.org", "15550102030");
        SignedInApp.waitFor(AppState::isReady);
        SignedInApp.signIn("carol", "secret3");
        Intent account = new Intent(AppState.getContext(), ProfileActivity.class).putExtra("type", "ACCOUNT");
        ActivityController<ProfileActivity> profileScreen = Robolectric.buildActivity(ProfileActivity.class, account).setup();
        ProfileActivity profile = profileScreen.get();
        profile.findViewById(R.id.profile_account_private_info).performClick();
        Intent next = shadowOf(profile).getNextStartedActivity();
        PrivateInfoActivity screen = Robolectric.buildActivity(PrivateInfoActivity.class, next).setup().get();

        // The form shows once the server's answer is in.
        SignedInApp.waitFor(() -> screen.findViewById(R.id.root).getVisibility() == View.VISIBLE);
        EditText email = screen.findViewById(R.id.private_info_email_value);
        EditText phone = screen.findViewById(R.id.private_info_phone_value);
        assertEquals("carol@example.org", email.getText().toString());
        assertEquals("15550102030", phone.getText().toString());

        email.setText("carol@example.net");
        phone.onEditorAction(EditorInfo.IME_ACTION_DONE);
        SignedInApp.waitFor(screen::isFinishing);
        assertEquals(Arrays.asList("carol@example.net", "15550102030"), standIns.lt().privateInfo("carol", null, null));
        profileScreen.destroy();
    }

    /** A phone edited away from the verified number offers its verification. */
    @Test
    public void editedPhoneOffersVerification() throws Exception {
        standIns = SignedInApp.start("carol", "secret3");
        standIns.lt().privateInfo("carol", "carol@example.org", "15550102030");
        SignedInApp.waitFor(AppState::isReady);
        SignedInApp.signIn("carol", "secret3");
        Intent open = new Intent(AppState.getContext(), PrivateInfoActivity.class);
        PrivateInfoActivity screen = Robolectric.buildActivity(PrivateInfoActivity.class, open).setup().get();
        SignedInApp.waitFor(() -> screen.findViewById(R.id.root).getVisibility() == View.VISIBLE);
        View verify = screen.findViewById(R.id.private_info_phone_verify);
        assertEquals(View.GONE, verify.getVisibility());

        ((EditText) screen.findViewById(R.id.private_info_phone_value)).setText("15550109999");
        assertEquals(View.VISIBLE, verify.getVisibility());
    }
}
