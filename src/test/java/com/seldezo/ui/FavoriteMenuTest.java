package com.seldezo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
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

import app.account.Account2;
import app.channel.ChatUser;
import app.chat.SessionManager;
import app.chat.SwitchTask;
import app.core2.AppState;
import app.signin.SignInContext;
import app.signin.SignInMethod;
import app.ui.AppGlobals;
import app.util2.StringUtils;
import favorites.FavoritesFacade;
import stubs.server.StandIns;

/**
 * The home screen's contact menu: Add to favorites, offered for a contact not in the favourites,
 * puts him there; the menu opened again offers Remove from favorites instead, as his talk screen's
 * actions menu does, which takes him out. The talk screen's actions menu sets him as the default
 * contact, the only one marked favorite. Each account on the device keeps its own favourites,
 * with its list, across a restart.
 */
@RunWith(RobolectricTestRunner.class)
public class FavoriteMenuTest {
    private StandIns standIns;
    private ActivityController<MainActivity> controller;

    @After
    public void tearDown() {
        AppState.getClient().signOut();
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        standIns.stop();
    }

    @Test
    public void addToFavoritesFromMenu() throws Exception {
        standIns = SignedInApp.start("alice", "secret1", "bob", "secret2");
        standIns.lt().addContacts("alice", "bob");
        SignedInApp.waitFor(AppState::isReady);
        SessionManager client = SignedInApp.signIn("alice", "secret1");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity home = controller.get();
        ListView[] users = new ListView[1];
        SignedInApp.waitFor(() -> (users[0] = HomeScreenTest.listShowing(home.findViewById(R.id.main_home), "bob")) != null);
        assertFalse(FavoritesFacade.INSTANCE.contains(client.getContacts().findUser("bob")));

        View item = favoriteItem(users[0], "Add to favorites");
        assertTrue(item.isEnabled());
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        int row = RemoveContactTest.row(menu, "Add to favorites");
        menu.performItemClick(item, row, menu.getAdapter().getItemId(row));

        ChatUser bob = client.getContacts().findUser("bob");
        assertTrue(FavoritesFacade.INSTANCE.contains(bob));
        // The menu of a favourite offers to remove him, and so does his talk screen's.
        assertTrue(favoriteItem(users[0], "Remove from favorites").isEnabled());
        home.openContact(bob, 1);
        SignedInApp.waitFor(() -> home.getCurrentContact() == bob);
        SignedInApp.popupItem(home.findViewById(R.id.details_button_actions), R.id.details_menu_unfavorite).performClick();
        assertFalse(FavoritesFacade.INSTANCE.contains(bob));
    }

    @Test
    public void setDefaultContactFromTalkScreen() throws Exception {
        standIns = SignedInApp.start("alice", "secret1", "bob", "secret2");
        standIns.lt().addContacts("alice", "bob");
        SignedInApp.waitFor(AppState::isReady);
        SessionManager client = SignedInApp.signIn("alice", "secret1");
        SignedInApp.waitFor(() -> client.getContacts().findUser("bob") != null);
        ChatUser bob = client.getContacts().findUser("bob");
        controller = SignedInApp.talkScreen(bob);

        SignedInApp.popupItem(controller.get().findViewById(R.id.details_button_actions), R.id.details_menu_set_default_contact).performClick();
        SignedInApp.waitFor(bob::isFavorite);
        assertEquals(bob.getId(), AppState.getChannelInfo().getSelectedId());
    }

    /**
     * Alice's favourite stays hers: carol, signed in after her on the device, has none, and after
     * a restart (a new client, as the app's start signs in the active account) carol still has
     * none and alice, signed in again, has bob.
     */
    @Test
    public void eachAccountKeepsItsFavoritesAcrossARestart() throws Exception {
        standIns = SignedInApp.start("alice", "secret1", "bob", "secret2", "carol", "secret3");
        standIns.lt().addContacts("alice", "bob");
        standIns.lt().addContacts("carol", "bob");
        SignedInApp.waitFor(AppState::isReady);
        SessionManager client = SignedInApp.signIn("alice", "secret1");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        ListView[] users = new ListView[1];
        SignedInApp.waitFor(() -> (users[0] = HomeScreenTest.listShowing(controller.get().findViewById(R.id.main_home), "bob")) != null);
        View item = favoriteItem(users[0], "Add to favorites");
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        int row = RemoveContactTest.row(menu, "Add to favorites");
        menu.performItemClick(item, row, menu.getAdapter().getItemId(row));

        client.signOut();
        SignedInApp.signIn("carol", "secret3");
        SignedInApp.waitFor(() -> client.getContacts().findUser("bob") != null);
        assertFalse(FavoritesFacade.INSTANCE.contains(client.getContacts().findUser("bob")));

        client.signOut();
        standIns.stop();
        SessionManager next = new SessionManager(AppState.getConfig(), client.getAlerter());
        next.postTask(new SwitchTask(next, 0));
        try {
            SignedInApp.waitFor(() -> next.getContactList().findUser("bob") != null);
            assertFalse(FavoritesFacade.INSTANCE.contains(next.getContactList().findUser("bob")));
            next.refreshAccount(new Account2("alice", StringUtils.encodeString("secret1"), null,
                    AppGlobals.getCustomizations().getDefaultConfig()), new SignInContext(SignInMethod.MANUAL), null);
            assertTrue(FavoritesFacade.INSTANCE.contains(next.getContactList().findUser("bob")));
        } finally {
            next.signOut();
        }
    }

    /** A long press on bob's row opens his menu; its row that shows the text. */
    private static View favoriteItem(ListView list, String text) {
        int row = RemoveContactTest.row(list, "bob");
        list.getOnItemLongClickListener().onItemLongClick(list, null, row, list.getAdapter().getItemId(row));
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        int item = RemoveContactTest.row(menu, text);
        return menu.getAdapter().getView(item, null, menu);
    }
}
