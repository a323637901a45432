package com.seldezo.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;

import com.ibnux.banten.R;

import app.chat.SessionManager;
import app.core2.AppState;
import app.request.ContactRequest;
import stubs.server.LtPeer;
import stubs.server.StandIns;

/**
 * Contact requests: two users add the account, which hears of each as a status from a user it does
 * not know; the requests screen (as the home screen's request row opens it) declines the one
 * (decline_contact) and blocks the other (block_contact) on the server.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactRequestTest {
    private StandIns standIns;
    private ActivityController<NotificationsActivity> controller;

    @After
    public void tearDown() {
        AppState.getClient().signOut();
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        standIns.stop();
    }

    @Test
    public void requestsAreDeclinedAndBlockedOnTheServer() throws Exception {
        standIns = SignedInApp.start("bob", "secret2", "alice", "secret1", "carol", "secret3");
        SignedInApp.waitFor(AppState::isReady);
        SessionManager client = SignedInApp.signIn("bob", "secret2");
        try (LtPeer alice = LtPeer.signIn(standIns.ltPort(), "alice", "secret1");
                LtPeer carol = LtPeer.signIn(standIns.ltPort(), "carol", "secret3")) {
            alice.command(Map.of("command", "add_contact", "name", "bob"));
            carol.command(Map.of("command", "add_contact", "name", "bob"));
            SignedInApp.waitFor(() -> requests(client) == 2);

            Intent intent = new Intent(RuntimeEnvironment.getApplication(), NotificationsActivity.class).putExtra("type", 1);
            controller = Robolectric.buildActivity(NotificationsActivity.class, intent).setup();
            ListView list = controller.get().findViewById(R.id.list);

            answer(list, "alice", 1);
            SignedInApp.waitFor(() -> !standIns.lt().contacts("bob").contains("alice"));
            answer(list, "carol", 2);
            SignedInApp.waitFor(() -> standIns.lt().blocked("bob").contains("carol"));
            assertTrue(requests(client) == 0 && controller.get().isFinishing());
        }
    }

    /** Long-presses the request's row and picks the menu's item (1 decline, 2 block). */
    private static void answer(ListView list, String name, int item) {
        int row = HomeScreenTest.rowShowing(list, name);
        assertTrue(row >= 0);
        list.getOnItemLongClickListener().onItemLongClick(list, null, row, row);
        AlertDialog menu = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        shadowOf(menu).clickOnItem(item);
    }

    static int requests(SessionManager client) {
        java.util.List<Object> queue = client.getCache().getQueue();
        synchronized (queue) {
            return (int) queue.stream().filter(o -> o instanceof ContactRequest).count();
        }
    }
}
