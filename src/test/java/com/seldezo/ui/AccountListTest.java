package com.seldezo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.google.android.material.textfield.TextInputLayout;
import com.ibnux.banten.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import app.account.AccountStoreImpl;
import app.chat.SessionManager;
import app.chat.SwitchTask;
import app.core2.AppState;
import app.ui.AppGlobals;
import stubs.server.StandIns;

/**
 * The accounts screen with two stored accounts: tapping the other one signs it in, closes the
 * screen and opens the app's start; an account's long-press menu's Remove forgets it, and removing
 * the one in use signs it out; a wrong password for an added account leaves the one in use; the
 * accounts are kept for the next start.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountListTest {
    private StandIns standIns;
    private ActivityController<AccountsActivity> controller;
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @After
    public void tearDown() {
        AppState.getClient().signOut();
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        opened.forEach(c -> c.pause().stop().destroy());
        standIns.stop();
    }

    @Test
    public void switchToOtherAccountThenRemoveBoth() throws Exception {
        standIns = SignedInApp.start("alice", "secret1", "bob", "secret2");
        SignedInApp.waitFor(AppState::isReady);
        SignedInApp.signIn("alice", "secret1");
        SessionManager client = SignedInApp.signIn("bob", "secret2");
        controller = Robolectric.buildActivity(AccountsActivity.class).setup();
        ListView list = controller.get().findViewById(R.id.accounts_list);
        SignedInApp.waitFor(() -> HomeScreenTest.rowShowing(list, "alice") >= 0 && HomeScreenTest.rowShowing(list, "bob") >= 0);

        int alice = HomeScreenTest.rowShowing(list, "alice");
        list.performItemClick(null, alice, list.getAdapter().getItemId(alice));
        SignedInApp.waitFor(() -> client.isSignedIn() && "alice".equals(client.getCurrentUser().getDisplayName()));
        // The screen closes after a switch and, as the switch's sign-in state asks, opens the app's
        // start again; it is opened again for the removals.
        assertTrue(controller.get().isFinishing());
        Intent launch = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        assertTrue((launch.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(AccountsActivity.class).setup();
        ListView list2 = controller.get().findViewById(R.id.accounts_list);
        SignedInApp.waitFor(() -> HomeScreenTest.rowShowing(list2, "bob") >= 0);

        remove(list2, "bob");
        SignedInApp.waitFor(() -> HomeScreenTest.rowShowing(list2, "bob") < 0);
        assertEquals(1, client.getAccountStore().getStoredAccounts().length);
        // Still signed in (the switch's old connection may close late, and the client then signs in again).
        SignedInApp.waitFor(client::isSignedIn);

        // The account in use: its removal signs it out.
        remove(list2, "alice");
        SignedInApp.waitFor(() -> !client.isSignedIn());
        assertEquals(0, client.getAccountStore().getStoredAccounts().length);
        assertFalse(client.isSignedIn());
    }

    /**
     * The accounts screen's add button opens the add-account screen (launchAddAccount), whose
     * existing and work account buttons open the sign-in screen, the work one in its mesh form.
     */
    @Test
    public void addButtonOpensTheAddAccountChoices() throws Exception {
        standIns = SignedInApp.start("alice", "secret1");
        SignedInApp.signIn("alice", "secret1");
        controller = Robolectric.buildActivity(AccountsActivity.class).setup();
        controller.get().findViewById(R.id.accounts_add).performClick();
        ShadowActivity.IntentForResult add = shadowOf(controller.get()).getNextStartedActivityForResult();
        assertEquals(AddAccountActivity.class.getName(), add.intent.getComponent().getClassName());

        ActivityController<AddAccountActivity> choices = Robolectric.buildActivity(AddAccountActivity.class, add.intent).setup();
        choices.get().findViewById(R.id.add_account_existing).performClick();
        ShadowActivity.IntentForResult existing = shadowOf(choices.get()).getNextStartedActivityForResult();
        assertEquals(SigninActivity.class.getName(), existing.intent.getComponent().getClassName());
        assertEquals(10, existing.requestCode);
        assertEquals("add_account", existing.intent.getStringExtra("context"));
        choices.get().findViewById(R.id.add_account_zellowork).performClick();
        ShadowActivity.IntentForResult work = shadowOf(choices.get()).getNextStartedActivityForResult();
        assertEquals(SigninActivity.class.getName(), work.intent.getComponent().getClassName());
        assertTrue(work.intent.getBooleanExtra("mesh", false));
        choices.pause().stop().destroy();

        // The sign-in screen in its work form offers the choice of accounts (the Up arrow) and asks
        // for the work network.
        ActivityController<SigninActivity> signIn = Robolectric.buildActivity(SigninActivity.class, work.intent).setup();
        assertTrue((signIn.get().getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertEquals(View.VISIBLE, signIn.get().findViewById(R.id.login_seldezo_work_network).getVisibility());
        signIn.pause().stop().destroy();
    }

    /**
     * Add, Sign in to an existing account, a wrong password: the new account is not kept and the
     * one in use signs in again, its server session back (texts to it arrive).
     */
    @Test
    public void wrongPasswordOfAnAddedAccountKeepsTheOneInUse() throws Exception {
        standIns = SignedInApp.start("alice", "secret1", "bob", "secret2");
        SignedInApp.waitFor(AppState::isReady);
        SessionManager client = SignedInApp.signIn("alice", "secret1");
        addAccount("bob", "wrong");

        SignedInApp.waitFor(() -> client.isSignedIn() && "alice".equals(client.getCurrentUser().getDisplayName())
                && standIns.lt().connected("alice"));
        assertEquals(1, client.getAccountStore().getStoredAccounts().length);
        assertEquals("alice", client.getAccountStore().getActiveAccount().getDisplayName());
    }

    /**
     * Alice, then bob through Add: the store of the next start reads both back from the device,
     * bob in use, and the client's first task at start signs him in again.
     */
    @Test
    public void accountsAreKeptForTheNextStart() throws Exception {
        standIns = SignedInApp.start("alice", "secret1", "bob", "secret2");
        SignedInApp.waitFor(AppState::isReady);
        SessionManager client = SignedInApp.signIn("alice", "secret1");
        addAccount("bob", "secret2");
        // Kept as the one in use once signed in.
        SignedInApp.waitFor(() -> "bob".equals(client.getAccountStore().getActiveAccount().getDisplayName()));
        client.signOut();

        AccountStoreImpl stored = new AccountStoreImpl();
        assertEquals(2, stored.getStoredAccounts().length);
        assertEquals("bob", stored.getActiveAccount().getDisplayName());
        AppGlobals.setSession(stored);
        SessionManager next = new SessionManager(AppState.getConfig(), client.getAlerter());
        next.postTask(new SwitchTask(next, 0));
        try {
            SignedInApp.waitFor(() -> next.isSignedIn() && "bob".equals(next.getCurrentUser().getDisplayName())
                    && standIns.lt().connected("bob"));
        } finally {
            next.signOut();
        }
    }

    /** Accounts, Add, Sign in to an existing account: the name and password typed, Sign in tapped. */
    private void addAccount(String name, String password) {
        controller = Robolectric.buildActivity(AccountsActivity.class).setup();
        controller.get().findViewById(R.id.accounts_add).performClick();
        Intent add = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        ActivityController<AddAccountActivity> choices = Robolectric.buildActivity(AddAccountActivity.class, add).setup();
        opened.add(choices);
        choices.get().findViewById(R.id.add_account_existing).performClick();
        Intent existing = shadowOf(choices.get()).getNextStartedActivityForResult().intent;
        ActivityController<SigninActivity> signIn = Robolectric.buildActivity(SigninActivity.class, existing).setup();
        opened.add(0, signIn);
        ((TextInputLayout) signIn.get().findViewById(R.id.login_username)).getEditText().setText(name);
        ((TextInputLayout) signIn.get().findViewById(R.id.login_password)).getEditText().setText(password);
        signIn.get().findViewById(R.id.login_signin).performClick();
    }

    private static void remove(ListView list, String name) {
        int row = HomeScreenTest.rowShowing(list, name);
        list.getOnItemLongClickListener().onItemLongClick(list, null, row, list.getAdapter().getItemId(row));
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        int item = HomeScreenTest.rowShowing(menu, AppState.getLanguageManager().lookupString("menu_accounts_remove"));
        menu.performItemClick(menu.getAdapter().getView(item, null, menu), item, item);
    }
}
