package com.seldezo.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.ibnux.banten.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import app.core2.AppState;
import stubs.server.StandIns;

/**
 * The account profile's blocked contacts button opens the blocked list, which shows the users of
 * the sign-in reply's ignore list (not her other contacts); a row's long-press unblock takes the
 * user off the list here and on the server, and off the screen's list.
 */
@RunWith(RobolectricTestRunner.class)
public class BlockedUsersTest {
    private StandIns standIns;

    @After
    public void tearDown() {
        AppState.getClient().signOut();
        standIns.stop();
    }

    @Test
    public void profileListsBlockedUsersAndUnblocksOne() throws Exception {
        standIns = SignedInApp.start("gina", "secret7", "hank", "secret8", "ivan", "secret9");
        standIns.lt().block("gina", "hank");
        standIns.lt().addContacts("gina", "ivan");
        SignedInApp.waitFor(AppState::isReady);
        SignedInApp.signIn("gina", "secret7");
        Intent intent = new Intent(AppState.getContext(), ProfileActivity.class).putExtra("type", "ACCOUNT");
        ActivityController<ProfileActivity> profileScreen = Robolectric.buildActivity(ProfileActivity.class, intent).setup();
        profileScreen.get().findViewById(R.id.profile_account_blocked_users).performClick();
        Intent next = shadowOf(profileScreen.get()).getNextStartedActivity();
        ActivityController<UserBlockedUsersActivity> listScreen = Robolectric.buildActivity(UserBlockedUsersActivity.class, next).setup();

        SignedInApp.waitFor(() -> listScreen.get().getListView().getAdapter() != null);
        ListAdapter rows = listScreen.get().getListView().getAdapter();
        assertEquals(1, rows.getCount());
        assertEquals("hank", ((ContactRowBinder) rows.getItem(0)).item.getName());

        // The row's long-press menu: its one item unblocks him here and on the server.
        ListView list = listScreen.get().getListView();
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, rows.getItemId(0));
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        menu.performItemClick(menu.getAdapter().getView(0, null, menu), 0, 0);
        SignedInApp.waitFor(() -> standIns.lt().blocked("gina").isEmpty()
                && !AppState.getClient().getContacts().isIgnored("hank"));
        // The server's answer refreshes the screen's list.
        SignedInApp.waitFor(() -> list.getAdapter() == null || list.getAdapter().getCount() == 0);
        listScreen.destroy();
        profileScreen.destroy();
    }
}
