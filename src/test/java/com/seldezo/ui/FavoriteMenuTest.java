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

import app.channel.ChatUser;
import app.chat.SessionManager;
import app.core2.AppState;
import favorites.FavoritesFacade;
import stubs.server.StandIns;

/**
 * The home screen's contact menu: Add to favorites, offered for a contact not in the favourites,
 * puts him there; the menu opened again offers Remove from favorites instead, as his talk screen's
 * actions menu does, which takes him out. The talk screen's actions menu sets him as the default
 * contact, the only one marked favorite.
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

    /** A long press on bob's row opens his menu; its row that shows the text. */
    private static View favoriteItem(ListView list, String text) {
        int row = RemoveContactTest.row(list, "bob");
        list.getOnItemLongClickListener().onItemLongClick(list, null, row, list.getAdapter().getItemId(row));
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        int item = RemoveContactTest.row(menu, text);
        return menu.getAdapter().getView(item, null, menu);
    }
}
