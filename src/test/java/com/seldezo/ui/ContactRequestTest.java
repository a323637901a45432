package com.seldezo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.AlertDialog;
import android.widget.ListView;

import com.ibnux.banten.R;

import app.chat.SessionManager;

/**
 * Contact requests: two users add the account, which hears of each as a status from a user it does
 * not know; the requests screen (as the home screen's request row opens it) declines the one
 * (decline_contact) and blocks the other (block_contact) on the server.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactRequestTest {
    @Rule
    public final SignedInApp.Screen<NotificationsActivity> screen = new SignedInApp.Screen<>();

    @Test
    public void requestsAreDeclinedAndBlockedOnTheServer() throws Exception {
        SessionManager client = SignedInApp.contactRequests(screen);
        ListView list = screen.controller.get().findViewById(R.id.list);

        answer(list, "alice", 1);
        SignedInApp.waitFor(() -> !screen.standIns.lt().contacts("bob").contains("alice"));
        answer(list, "carol", 2);
        SignedInApp.waitFor(() -> screen.standIns.lt().blocked("bob").contains("carol"));
        assertTrue(SignedInApp.requests(client) == 0 && screen.controller.get().isFinishing());
    }

    /** The screen marks the requests seen: one declined then leaves no new request counted, not -1. */
    @Test
    public void aSeenRequestDeclinedLeavesNoNewCount() throws Exception {
        SessionManager client = SignedInApp.contactRequests(screen);
        answer(screen.controller.get().findViewById(R.id.list), "alice", 1);
        SignedInApp.waitFor(() -> SignedInApp.requests(client) == 1);
        assertEquals(0, client.getCache().getPendingCount());
    }

    /** Long-presses the request's row and picks the menu's item (1 decline, 2 block). */
    private static void answer(ListView list, String name, int item) {
        int row = HomeScreenTest.rowShowing(list, name);
        assertTrue(row >= 0);
        list.getOnItemLongClickListener().onItemLongClick(list, null, row, row);
        AlertDialog menu = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        shadowOf(menu).clickOnItem(item);
    }
}
