package com.seldezo.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.ibnux.banten.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import accounts.Account2;
import app.chat.SessionManager;
import app.core2.AppState;
import stubs.server.StandIns;

/**
 * The account profile's delete button asks for the password; confirming deletes the account on
 * the server, the device forgets it, the client signs out and the profile closes.
 */
@RunWith(RobolectricTestRunner.class)
public class DeleteAccountTest {
    private StandIns standIns;

    @After
    public void tearDown() {
        AppState.getClient().signOut();
        standIns.stop();
    }

    @Test
    public void deleteRemovesAccountOnServerAndDevice() throws Exception {
        standIns = SignedInApp.start("dave", "secret4");
        SignedInApp.waitFor(AppState::isReady);
        SessionManager client = SignedInApp.signIn("dave", "secret4");
        Account2 account = client.getCurrentUser();
        Intent intent = new Intent(AppState.getContext(), ProfileActivity.class).putExtra("type", "ACCOUNT");
        ActivityController<ProfileActivity> profileScreen = Robolectric.buildActivity(ProfileActivity.class, intent).setup();
        ProfileActivity profile = profileScreen.get();

        profile.findViewById(R.id.profile_account_delete).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit)).setText("secret4");
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        SignedInApp.waitFor(profile::isFinishing);

        assertNull(standIns.signIn().signIn("dave", "secret4"));
        assertFalse(client.isSignedIn());
        assertFalse(client.getAccountStore().contains(account));
        profileScreen.destroy();
    }
}
