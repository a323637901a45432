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

    /**
     * The welcome screen's sign-up, no account signed in: the check reaches the server on a
     * connection of its own, which refuses the taken name; with the server gone the screen can't
     * check (a check that reached nobody is not "free").
     */
    @Test
    public void welcomeCheckAsksTheServer() throws Exception {
        standIns = SignedInApp.start("daniel", "secret4");
        SignedInApp.waitFor(AppState::isReady);
        signupScreen = fromWelcome();
        check(signupScreen.get(), "daniel");
        assertEquals(text("signup_username_not_available"), SignedInApp.toastText());

        standIns.lt().stop();
        check(signupScreen.get(), "nobody1");
        assertEquals(text("signup_username_cant_check"), SignedInApp.toastText());
    }

    /** The sign-up screen as the welcome screen's sign-up button opens it. */
    static ActivityController<SignupActivity> fromWelcome() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        welcome.findViewById(R.id.signUpButton).performClick();
        Intent next = shadowOf(welcome).getNextStartedActivityForResult().intent;
        assertEquals(SignupActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(SignupActivity.class, next).setup();
    }

    /** Checks the name and waits for the screen's answer, a new toast. */
    private static void check(SignupActivity screen, String name) {
        String before = SignedInApp.toastText();
        ((TextInputLayout) screen.findViewById(R.id.signup_username)).getEditText().setText(name);
        screen.findViewById(R.id.signup_check_username).performClick();
        SignedInApp.waitFor(() -> SignedInApp.toastText() != null && !SignedInApp.toastText().equals(before));
    }

    private static String text(String key) {
        return AppState.getLanguageManager().lookupString(key);
    }
}
