package com.seldezo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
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

import app.chat.SessionManager;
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

    /**
     * Welcome, Sign up, Create account: the server refuses a taken name with the screen's text;
     * a free one gets its account there (create_account), which the app signs in.
     */
    @Test
    public void welcomeSignUpCreatesTheAccount() throws Exception {
        standIns = SignedInApp.start("daniel", "secret4");
        SignedInApp.waitFor(AppState::isReady);
        signupScreen = fromWelcome();
        SignupActivity screen = signupScreen.get();
        create(screen, "daniel");
        assertEquals(AppState.getLanguageManager().formatError(3, null).toString(), SignedInApp.toastText());

        create(screen, "erin01");
        SessionManager client = AppState.getClient();
        SignedInApp.waitFor(() -> client.isSignedIn() && "erin01".equals(client.getCurrentUser().getDisplayName()));
        assertTrue(standIns.signIn().exists("erin01"));
        assertEquals("erin01", client.getAccountStore().getActiveAccount().getDisplayName());
        assertTrue(screen.isFinishing());
    }

    private static void create(SignupActivity screen, String name) {
        ((TextInputLayout) screen.findViewById(R.id.signup_username)).getEditText().setText(name);
        ((TextInputLayout) screen.findViewById(R.id.signup_password)).getEditText().setText("secret77");
        ((TextInputLayout) screen.findViewById(R.id.signup_email)).getEditText().setText(name + "@mail.example");
        screen.findViewById(R.id.signup_create).performClick();
        SignedInApp.waitFor(() -> screen.isFinishing() || SignedInApp.toastText() != null);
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
