package com.seldezo.ui;

import static org.junit.Assert.assertTrue;

import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.chat.SessionManager;
import app.core2.AppState;
import com.ibnux.banten.R;
import stubs.server.StandIns;

/** Change password: the screen's new password is the one the account signs in with next. */
@RunWith(RobolectricTestRunner.class)
public class ChangePasswordTest {
    @Test
    public void newPasswordSignsIn() throws Exception {
        StandIns standIns = SignedInApp.start("alice", "secret-a");
        try {
            SessionManager client = SignedInApp.signIn("alice", "secret-a");
            ChangePasswordActivity screen = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
            ((EditText) screen.findViewById(R.id.old_password_value)).setText("secret-a");
            ((EditText) screen.findViewById(R.id.new_password_value)).setText("Tr4il-Mix-2026");
            ChangePasswordActivity.onEditorDone(screen, EditorInfo.IME_ACTION_DONE);
            SignedInApp.waitFor(screen::isFinishing);
            client.signOut();
            assertTrue(SignedInApp.signIn("alice", "Tr4il-Mix-2026").isSignedIn());
        } finally {
            AppState.getClient().signOut();
            standIns.stop();
        }
    }
}
