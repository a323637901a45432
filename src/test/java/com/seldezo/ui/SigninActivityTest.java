package com.seldezo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Button;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.ibnux.banten.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import app.chat.SessionManager;
import app.core2.AppState;
import stubs.server.StandIns;

/**
 * The sign-in job: the screen's fields and button against the LT stand-in; the welcome screen's
 * existing-account button opens it, and the welcome screen closes once the account signed in.
 */
@RunWith(RobolectricTestRunner.class)
public class SigninActivityTest {
    private StandIns standIns;
    private ActivityController<SigninActivity> controller;

    @Before
    public void setUp() throws Exception {
        standIns = SignedInApp.start("alice", "secret1");
        controller = Robolectric.buildActivity(SigninActivity.class).setup();
    }

    @After
    public void tearDown() {
        AppState.getClient().signOut();
        controller.pause().stop().destroy();
        standIns.stop();
    }

    private void signIn(String name, String password) {
        SigninActivity activity = controller.get();
        ((TextInputLayout) activity.findViewById(R.id.login_username)).getEditText().setText(name);
        ((TextInputLayout) activity.findViewById(R.id.login_password)).getEditText().setText(password);
        ((Button) activity.findViewById(R.id.login_signin)).performClick();
        TextView error = activity.findViewById(R.id.login_error);
        SignedInApp.waitFor(() -> activity.isFinishing() || error.getText().length() > 0);
    }

    @Test
    public void signsInAndLeavesForHome() {
        signIn("alice", "secret1");
        SessionManager client = AppState.getClient();
        assertTrue(controller.get().isFinishing());
        assertTrue(client.isSignedIn());
        assertEquals("alice", client.getAccountStore().getActiveAccount().getDisplayName());
    }

    @Test
    public void welcomeOpensSignInAndClosesOnceSignedIn() {
        controller.pause().stop().destroy();
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        welcome.findViewById(R.id.signInButton).performClick();
        ShadowActivity.IntentForResult opened = shadowOf(welcome).getNextStartedActivityForResult();
        assertEquals(SigninActivity.class.getName(), opened.intent.getComponent().getClassName());
        controller = Robolectric.buildActivity(SigninActivity.class, opened.intent).setup();
        assertFalse(welcome.isFinishing());
        signIn("alice", "secret1");
        assertTrue(controller.get().isFinishing());
        SignedInApp.waitFor(welcome::isFinishing);
    }

    @Test
    public void wrongPasswordShowsTheError() {
        signIn("alice", "wrong");
        SessionManager client = AppState.getClient();
        assertFalse(client.isSignedIn());
        assertFalse(controller.get().isFinishing());
        // The stand-in refuses find_nearest for a wrong password: no supernode (9).
        assertEquals(9, client.lastError());
        TextView error = controller.get().findViewById(R.id.login_error);
        assertEquals(AppState.getLanguageManager().formatError(client.lastError(), null), error.getText().toString());
    }
}
