package com.seldezo.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import com.ibnux.banten.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

import app.channel.AdhocChat;
import app.chat.SessionManager;
import app.core2.AppState;
import stubs.server.LtPeer;
import stubs.server.StandIns;

/**
 * The recents tab's new group button opens the user picker: two picked contacts make an ad hoc
 * group on the server, which the account's list then holds; its talk screen's invite adds a
 * third.
 */
@RunWith(RobolectricTestRunner.class)
public class AdhocGroupTest {
    private StandIns standIns;
    private ActivityController<MainActivity> controller;
    private final List<LtPeer> peers = new ArrayList<>();

    @After
    public void tearDown() {
        AppState.getClient().signOut();
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        for (LtPeer peer : peers) {
            peer.close();
        }
        standIns.stop();
    }

    @Test
    public void pickedContactsMakeAGroup() throws Exception {
        standIns = SignedInApp.start("carol", "secret3", "dave", "secret4", "erin", "secret5", "frank", "secret6");
        standIns.lt().addContacts("carol", "dave");
        standIns.lt().addContacts("carol", "erin");
        standIns.lt().addContacts("carol", "frank");
        // The picker offers the contacts who are online.
        for (String[] peer : new String[][] {{"dave", "secret4"}, {"erin", "secret5"}, {"frank", "secret6"}}) {
            peers.add(LtPeer.signIn(standIns.ltPort(), peer[0], peer[1]));
        }
        SignedInApp.waitFor(AppState::isReady);
        SessionManager client = SignedInApp.signIn("carol", "secret3");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity home = controller.get();
        String newGroup = AppState.getLanguageManager().getString("button_new_adhoc");
        View[] fab = new View[1];
        SignedInApp.waitFor(() -> (fab[0] = AddUserTest.viewDescribed(home.findViewById(R.id.main_home), newGroup)) != null);
        fab[0].performClick();

        AdhocCreateNewActivity picker = Robolectric.buildActivity(AdhocCreateNewActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        ListView users = picker.findViewById(R.id.flipper).findViewById(R.id.list);
        SignedInApp.waitFor(() -> users.getAdapter() != null && users.getCount() == 3);
        pick(users, "dave");
        pick(users, "erin");
        RoboMenu menu = new RoboMenu(picker);
        picker.onPrepareOptionsMenu(menu);
        picker.onOptionsItemSelected(menu.findItem(R.id.menu_create));
        SignedInApp.waitFor(picker::isFinishing);
        AdhocChat group = (AdhocChat) client.getConversation().findContact(c -> c instanceof AdhocChat);
        assertEquals(3, group.getUsersCount());

        // The group's talk screen menu: invite.
        home.handleContactMenu(group, R.id.menu_channel_invite, null, null);
        AdhocAddUsersActivity adder = Robolectric.buildActivity(AdhocAddUsersActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        ListView others = adder.findViewById(R.id.flipper).findViewById(R.id.list);
        SignedInApp.waitFor(() -> others.getAdapter() != null && others.getCount() == 1);
        pick(others, "frank");
        adder.onPrepareOptionsMenu(menu);
        adder.onOptionsItemSelected(menu.findItem(R.id.menu_create));
        SignedInApp.waitFor(adder::isFinishing);
        assertEquals(4, group.getUsersCount());
    }

    private static void pick(ListView list, String name) {
        for (int i = 0; i < list.getCount(); i++) {
            if (name.equals(((ContactRowBinder) list.getItemAtPosition(i)).item.getName())) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
                return;
            }
        }
        throw new AssertionError(name + " not listed");
    }
}
