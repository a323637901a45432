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
 * A team administrator's Delete takes the member or the channel off the team: a session token
 * signed with the account's key, then the team API's removal; the contact then leaves the list.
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
        SessionManager client = adminAtHome();
        RemoveContactTest.confirmFromMenu(listShowing("bob"), "bob", "Delete contact").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SignedInApp.waitFor(() -> !standIns.lt().contacts("bob").contains("crew"));
        SignedInApp.waitFor(() -> client.getContacts().findUser("bob") == null);
    }

    /** A team channel that a member owns leaves the team through the team API's leaveChannel. */
    @Test
    public void adminRemovesChannelFromTeam() throws Exception {
        SessionManager client = adminAtHome();
        RemoveContactTest.confirmFromMenu(listShowing("yard"), "yard", "Delete channel").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SignedInApp.waitFor(() -> !standIns.lt().contacts("bob").contains("yard"));
        SignedInApp.waitFor(() -> !client.getChannels().contains("yard"));
    }

    /** ann, the team's administrator, signed in on her home screen; bob owns the channel yard. */
    private SessionManager adminAtHome() throws Exception {
        standIns = SignedInApp.startWorkNetwork("north", "teams.example", "ann", "secret1", "bob", "secret2");
        standIns.lt().addContacts("ann", "bob");
        standIns.lt().addChannel("crew", "ann", false, java.util.List.of("ann", "bob"));
        standIns.lt().addChannel("yard", "bob", false, java.util.List.of("ann", "bob"));
        standIns.lt().setAdmin("ann");
        SessionManager client = SignedInApp.signIn("ann", "secret1", "north.teams.example");
        assertTrue(client.isSignedIn());
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return client;
    }

    private ListView listShowing(String name) {
        ListView[] list = new ListView[1];
        SignedInApp.waitFor(() -> (list[0] = HomeScreenTest.listShowing(controller.get().findViewById(R.id.main_home), name)) != null);
        return list[0];
    }
}
