package com.seldezo.ui;

import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.ListView;

import com.ibnux.banten.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;

import app.chat.SessionManager;
import app.core2.AppState;
import stubs.server.StandIns;

/**
 * A team administrator's Delete contact takes the member off the team: a session token signed
 * with the account's key, then the team API's removal; the contact then leaves the list.
 */
@RunWith(RobolectricTestRunner.class)
// The JDK's TLS, whose trust store (pom.xml) holds the stand-in CA.
@ConscryptMode(ConscryptMode.Mode.OFF)
public class TeamAdminTest {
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
    public void adminRemovesMemberFromTeam() throws Exception {
        standIns = SignedInApp.startWorkNetwork("north", "teams.example", "ann", "secret1", "bob", "secret2");
        standIns.lt().addContacts("ann", "bob");
        standIns.lt().addChannel("crew", "ann", false, java.util.List.of("ann", "bob"));
        standIns.lt().setAdmin("ann");
        SessionManager client = SignedInApp.signIn("ann", "secret1", "north.teams.example");
        assertTrue(client.isSignedIn());
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity home = controller.get();
        ListView[] users = new ListView[1];
        SignedInApp.waitFor(() -> (users[0] = HomeScreenTest.listShowing(home.findViewById(R.id.main_home), "bob")) != null);

        RemoveContactTest.confirmFromMenu(users[0], "bob", "Delete contact").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SignedInApp.waitFor(() -> !standIns.lt().contacts("bob").contains("crew"));
        SignedInApp.waitFor(() -> client.getContacts().findUser("bob") == null);
    }
}
