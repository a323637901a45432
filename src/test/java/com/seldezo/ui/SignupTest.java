package com.seldezo.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.google.android.material.textfield.TextInputLayout;
import com.ibnux.banten.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.core2.AppState;
import stubs.server.StandIns;

/**
 * Sign up from the accounts screen's add button: the sign-up screen's username check asks the
 * server (check_user), which refuses a taken name with the screen's own text.
 */
@RunWith(RobolectricTestRunner.class)
public class SignupTest {
    private StandIns standIns;
    private ActivityController<SignupActivity> signupScreen;

    @After
    public void tearDown() {
        if (signupScreen != null) {
            signupScreen.pause().stop().destroy();
        }
        AppState.getClient().signOut();
        standIns.stop();
    }

    @Test
    public void takenNameIsRefused() throws Exception {
        standIns = SignedInApp.start("carol", "secret3", "daniel", "secret4");
        SignedInApp.waitFor(AppState::isReady);
        SignedInApp.signIn("carol", "secret3");
        AddAccountActivity accounts = Robolectric.buildActivity(AddAccountActivity.class).setup().get();
        accounts.findViewById(R.id.add_account_new).performClick();
        Intent next = shadowOf(accounts).getNextStartedActivity();
        signupScreen = Robolectric.buildActivity(SignupActivity.class, next).setup();
        SignupActivity screen = signupScreen.get();

        EditText name = ((TextInputLayout) screen.findViewById(R.id.signup_username)).getEditText();
        name.setText("daniel");
        screen.findViewById(R.id.signup_check_username).performClick();
        SignedInApp.waitFor(() -> SignedInApp.toastText() != null && !SignedInApp.toastText().equals(text("signup_checking")));
        assertEquals(text("signup_username_not_available"), SignedInApp.toastText());
    }

    private static String text(String key) {
        return AppState.getLanguageManager().lookupString(key);
    }
}
