package com.seldezo.ui;

import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.ibnux.banten.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.core2.AppState;
import stubs.server.StandIns;

/**
 * The home screen's Users tab offers a search in the app bar; typing in it filters the list to
 * the contacts whose names match.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeSearchTest {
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
    public void usersSearchFiltersTheList() throws Exception {
        standIns = SignedInApp.start("alice", "secret1", "bob", "secret2", "carl", "secret3");
        standIns.lt().addContacts("alice", "bob");
        standIns.lt().addContacts("alice", "carl");
        SignedInApp.waitFor(AppState::isReady);
        SignedInApp.signIn("alice", "secret1");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity home = controller.get();
        ((ViewPager) home.findViewById(R.id.Pager)).setCurrentItem(1);
        SignedInApp.waitFor(() -> HomeScreenTest.listShowing(home.findViewById(R.id.main_home), "bob") != null
                && HomeScreenTest.listShowing(home.findViewById(R.id.main_home), "carl") != null);

        SignedInApp.waitFor(() -> ((Toolbar) home.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_search_user) != null);
        assertTrue(((Toolbar) home.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_search_user, 0));
        ((EditText) home.findViewById(R.id.actionbar_search)).setText("car");
        SignedInApp.waitFor(() -> HomeScreenTest.listShowing(home.findViewById(R.id.main_home), "bob") == null);
        assertTrue(HomeScreenTest.listShowing(home.findViewById(R.id.main_home), "carl") != null);
    }
}
