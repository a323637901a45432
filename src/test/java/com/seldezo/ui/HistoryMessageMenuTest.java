package com.seldezo.ui;

import android.widget.ListView;

import com.ibnux.banten.R;

import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.channel.ChatUser;
import app.chat.SessionManager;
import app.core2.AppState;
import app.history2.HistoryQueue;
import stubs.server.LtPeer;
import stubs.server.StandIns;

/**
 * A message's menu in the talk screen's history: a long press on the contact's text offers
 * Delete message, which removes it from the history.
 */
@RunWith(RobolectricTestRunner.class)
public class HistoryMessageMenuTest {
    private StandIns standIns;
    private LtPeer bob;
    private ActivityController<MainActivity> main;

    @After
    public void tearDown() {
        AppState.getClient().signOut();
        if (main != null) {
            main.pause().stop().destroy();
        }
        bob.close();
        standIns.stop();
    }

    @Test
    public void deleteMessageRemovesItFromTheHistory() throws Exception {
        standIns = SignedInApp.start("alice", "secret-a", "bob", "secret-b");
        standIns.lt().addContacts("alice", "bob");
        bob = LtPeer.signIn(standIns.ltPort(), "bob", "secret-b");
        SignedInApp.waitFor(AppState::isReady);
        SessionManager client = SignedInApp.signIn("alice", "secret-a");
        // The history kept on the server, on as a network's config turns it on (as GalleryScreenTest).
        AppState.getConfig().serverHistoryEntry().setValue(true);
        SignedInApp.waitFor(() -> client.getContactList().findUser("bob") != null);
        ChatUser user = client.getContactList().findUser("bob");
        bob.command(Map.of("command", "text_message", "to", "alice", "message", "hi from bob", "id", 7, "uid", "t1"));
        HistoryQueue history = client.getHistory();
        SignedInApp.waitFor(() -> history.loadMessages(user, 10, 4096, null, null).getItems().size() == 1);

        main = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity home = main.get();
        home.openContact(user, 1);
        SignedInApp.waitFor(() -> home.getCurrentContact() != null);
        home.handleCommonClick(R.id.menu_show_history);
        ListView list = home.findViewById(R.id.details_history_list);
        SignedInApp.waitFor(() -> list.getAdapter() != null && list.getCount() > 0);
        RemoveContactTest.confirmFromMenu(list, "hi from bob", "Delete message");
        SignedInApp.waitFor(() -> history.loadMessages(user, 10, 4096, null, null).getItems().isEmpty());
    }
}
