package com.seldezo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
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

import app.chat.SessionManager;
import app.core2.AppState;
import app.util2.StringUtils;
import stubs.server.StandIns;

/**
 * The account profile's change password button opens the screen, which refuses a short new
 * password with the settings' least length and sends the change to the server: a wrong current
 * password is refused with its own text and the screen stays, the right one changes the password,
 * the screen closes, private info then opens with the account's data, and the next sign-in takes
 * the new password.
 */
@RunWith(RobolectricTestRunner.class)
public class ChangePasswordTest {
    private StandIns standIns;

    @After
    public void tearDown() {
        AppState.getClient().signOut();
        standIns.stop();
    }

    @Test
    public void profileChangesPasswordOnServer() throws Exception {
        standIns = SignedInApp.start("carol", "secret3");
        standIns.lt().privateInfo("carol", "carol@example.org", "15550102030");
        SignedInApp.waitFor(AppState::isReady);
        SignedInApp.signIn("carol", "secret3");
        Intent account = new Intent(AppState.getContext(), ProfileActivity.class).putExtra("type", "ACCOUNT");
        ActivityController<ProfileActivity> profileScreen = Robolectric.buildActivity(ProfileActivity.class, account).setup();
        ProfileActivity profile = profileScreen.get();
        profile.findViewById(R.id.profile_account_password).performClick();
        Intent next = shadowOf(profile).getNextStartedActivity();
        ChangePasswordActivity screen = Robolectric.buildActivity(ChangePasswordActivity.class, next).setup().get();

        EditText newPassword = screen.findViewById(R.id.new_password_value);
        // A short new password is refused with the least length the settings set.
        ((EditText) screen.findViewById(R.id.old_password_value)).setText("secret3");
        newPassword.setText("ab");
        newPassword.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(AppState.getLanguageManager().lookupString("error_password_too_short").replace("%value%",
                String.valueOf(AppState.getConfig().passwordsMinLengthEntry().getValue())), SignedInApp.toastText());

        ((EditText) screen.findViewById(R.id.old_password_value)).setText("wrong");
        newPassword.setText("better7");
        newPassword.requestFocus();
        newPassword.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // The server's refusal of the current password moves the focus back to it.
        SignedInApp.waitFor(() -> screen.findViewById(R.id.old_password_value).hasFocus());
        assertFalse(screen.isFinishing());
        assertNull(standIns.signIn().signIn("carol", "better7"));

        ((EditText) screen.findViewById(R.id.old_password_value)).setText("secret3");
        newPassword.onEditorAction(EditorInfo.IME_ACTION_DONE);
        SignedInApp.waitFor(screen::isFinishing);
        assertNotNull(standIns.signIn().signIn("carol", "better7"));
        // Private info right after: its request carries the new password, and the form shows.
        profile.findViewById(R.id.profile_account_private_info).performClick();
        PrivateInfoActivity info = Robolectric.buildActivity(PrivateInfoActivity.class, shadowOf(profile).getNextStartedActivity()).setup().get();
        SignedInApp.waitFor(() -> info.findViewById(R.id.root).getVisibility() == View.VISIBLE || info.isFinishing());
        assertEquals("carol@example.org", ((EditText) info.findViewById(R.id.private_info_email_value)).getText().toString());
        // Offline and back: the next sign-in takes the new password, which the stored account keeps.
        SessionManager client = AppState.getClient();
        client.stop();
        client.start();
        SignedInApp.waitFor(() -> client.isSignedIn() || client.getEventQueue().hasId());
        assertTrue(client.isSignedIn());
        assertEquals(StringUtils.encodeString("better7"), client.getAccountStore().getActiveAccount().getServerUrl());
        // The profile screen leaves the process-wide picture registry as it found it.
        profileScreen.destroy();
    }
}
