package com.seldezo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Map;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import account.DefaultShiftRepository;
import app.channel.ChatUser;
import app.chat.SessionManager;
import app.core2.AppState;
import com.ibnux.banten.R;
import com.seldezo.platform.plugins.PlugInActivity;
import com.seldezo.ui.shareddevicesplugin.ShiftCountdownActivity;
import stubs.server.LtPeer;
import stubs.server.StandIns;

/**
 * A shift on a shared device: a work account whose network turns shared-device accounts on
 * (its list's settings and features) gets the start-shift screen as the home screen comes up;
 * a name starts the shift once the account has signed in again and its profile came in (event
 * 67); during it a text its sender stamped before the start is blocked, a later one shown; the
 * charger plugged in shows the end-shift countdown, whose cancel keeps the shift; the
 * home menu's End shift, confirmed, ends it and signs out; the app opened again then offers the
 * stored account on the accounts screen, which signs it in again.
 */
@RunWith(RobolectricTestRunner.class)
public class ShiftTest {
    private StandIns standIns;
    private ActivityController<MainActivity> main;

    @After
    public void tearDown() {
        if (main != null) {
            main.pause().stop().destroy();
        }
        AppState.getClient().signOut();
        standIns.stop();
    }

    @Test
    public void aShiftStartsAndEnds() throws Exception {
        standIns = SignedInApp.startWithProfileServer("alice", "secret-a", "bob", "secret-b");
        standIns.lt().addContacts("alice", "bob");
        standIns.lt().setting("alice", "enableSharedDeviceAccounts", true);
        standIns.lt().setFeatures("alice", 8);
        // Alice's profile, saved on an earlier sign-in: the app asks for it at each sign-in.
        LtPeer earlier = LtPeer.signIn(standIns.ltPort(), "alice", "secret-a");
        earlier.command(Map.of("command", "update_profile", "profile", Map.of("job_title", "Nurse")));
        SignedInApp.waitFor(() -> standIns.lt().savedProfile("alice") != null);
        earlier.close();
        SignedInApp.waitFor(AppState::isReady);
        SessionManager client = SignedInApp.signIn("alice", "secret-a", "standin.workhost.example");
        SignedInApp.waitFor(() -> DefaultShiftRepository.INSTANCE.observeEnabled().getValue());
        // A full name may have more than two words.
        assertTrue(DefaultShiftRepository.INSTANCE.isNameKnown("Ann Lee Roe"));

        main = Robolectric.buildActivity(MainActivity.class).setup();
        Intent[] opened = new Intent[1];
        SignedInApp.waitFor(() -> (opened[0] = shadowOf(main.get()).getNextStartedActivity()) != null
                && PlugInActivity.class.getName().equals(opened[0].getComponent().getClassName()));
        ActivityController<PlugInActivity> start = Robolectric.buildActivity(PlugInActivity.class, opened[0]).setup();
        ((EditText) start.get().findViewById(R.id.startShiftName)).setText("Ann Lee");
        start.get().findViewById(R.id.startShiftButton).performClick();
        SignedInApp.waitFor(() -> DefaultShiftRepository.INSTANCE.isReady() && start.get().isFinishing());
        assertEquals("Ann Lee", client.getCurrentUser().getProfile().getHash());
        // Bob's texts come during the shift: one his client stamped a minute before its start is
        // blocked (ShiftMessageFilter), one stamped after it is shown.
        long startTs = DefaultShiftRepository.INSTANCE.getTimestamp() / 1000;
        ChatUser bob = client.getContactList().findUser("bob");
        try (LtPeer peer = LtPeer.signIn(standIns.ltPort(), "bob", "secret-b")) {
            peer.command(Map.of("command", "text_message", "to", "alice", "message", "before", "id", 7, "uid", "t1", "sts", startTs - 60));
            peer.command(Map.of("command", "text_message", "to", "alice", "message", "during", "id", 8, "uid", "t2", "sts", startTs + 1));
            assertEquals("during", SignedInApp.awaitText(client, bob));
        }
        assertEquals(1, client.getHistory().loadMessages(bob, 10, 4096, null, null).getItems().size());
        start.pause().stop().destroy();
        main.pause().resume();

        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        SignedInApp.waitFor(() -> (opened[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
                && ShiftCountdownActivity.class.getName().equals(opened[0].getComponent().getClassName()));
        ActivityController<ShiftCountdownActivity> countdown = Robolectric.buildActivity(ShiftCountdownActivity.class, opened[0]).setup();
        ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.cancel).performClick();
        SignedInApp.waitFor(() -> countdown.get().isFinishing());
        countdown.pause().stop().destroy();
        assertTrue(DefaultShiftRepository.INSTANCE.isReady());

        main.pause().resume();
        shadowOf(main.get()).clickMenuItem(R.id.menu_end_shift);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        SignedInApp.waitFor(() -> !DefaultShiftRepository.INSTANCE.isReady() && !client.isSignedIn());

        // The app opened again from the launcher offers the stored account on the accounts screen,
        // whose row signs it in again.
        main.pause().stop().destroy();
        main = Robolectric.buildActivity(MainActivity.class).setup();
        Intent accounts = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(AccountsActivity.class.getName(), accounts.getComponent().getClassName());
        ListView rows = Robolectric.buildActivity(AccountsActivity.class, accounts).setup().get().findViewById(R.id.accounts_list);
        SignedInApp.waitFor(() -> HomeScreenTest.rowShowing(rows, "alice") >= 0);
        int alice = HomeScreenTest.rowShowing(rows, "alice");
        rows.performItemClick(null, alice, rows.getAdapter().getItemId(alice));
        SignedInApp.waitFor(client::isSignedIn);
    }
}
