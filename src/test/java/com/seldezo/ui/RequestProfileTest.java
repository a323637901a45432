package com.seldezo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import android.view.View;
import android.widget.ListView;

import com.ibnux.banten.R;

import app.chat.SessionManager;

/**
 * A contact request's profile: a row of the requests screen opens the requesting user's profile
 * in invite mode, whose accept button makes him a contact on the server and in the list, and
 * whose block button puts the other on the account's ignore list on the server.
 */
@RunWith(RobolectricTestRunner.class)
public class RequestProfileTest {
    @Rule
    public final SignedInApp.Screen<NotificationsActivity> screen = new SignedInApp.Screen<>();

    @Test
    public void requestIsAcceptedAndBlockedFromItsProfile() throws Exception {
        SessionManager client = SignedInApp.contactRequests(screen);

        answer("alice", R.id.profile_contact_request_actions_accept);
        SignedInApp.waitFor(() -> screen.standIns.lt().contacts("bob").contains("alice")
                && client.getContacts().findUser("alice") != null);
        answer("carol", R.id.profile_contact_request_actions_block);
        SignedInApp.waitFor(() -> screen.standIns.lt().blocked("bob").contains("carol"));
        assertEquals(0, SignedInApp.requests(client));
        assertTrue(screen.controller.get().isFinishing());
    }

    /** Opens the request's profile from its row, presses the button and hands the profile's result back. */
    private void answer(String name, int button) {
        NotificationsActivity requests = screen.controller.get();
        ListView list = requests.findViewById(R.id.list);
        int row = HomeScreenTest.rowShowing(list, name);
        assertTrue(row >= 0);
        list.performItemClick(null, row, list.getAdapter().getItemId(row));
        ShadowActivity.IntentForResult opened = shadowOf(requests).getNextStartedActivityForResult();
        ActivityController<ProfileActivity> profile = Robolectric.buildActivity(ProfileActivity.class, opened.intent).setup();
        View view = profile.get().findViewById(button);
        SignedInApp.waitFor(view::isShown);
        view.performClick();
        assertTrue(profile.get().isFinishing());
        assertEquals(32, shadowOf(profile.get()).getResultCode());
        shadowOf(requests).receiveResult(opened.intent, 32, shadowOf(profile.get()).getResultIntent());
        profile.pause().stop().destroy();
    }
}
