package com.seldezo.ui;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.Map;

import android.content.Intent;
import android.widget.Button;

import com.ibnux.banten.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;

import app.core2.AppState;
import stubs.server.StandIns;

/**
 * The user search finds no one at an e-mail address; its invite button posts an invitation to
 * that address to the invitation service (the HTTPS stand-in at its fixed host), and the screen
 * closes once the invitation's link is made.
 */
@RunWith(RobolectricTestRunner.class)
// The JDK's TLS, whose trust store (pom.xml) holds the stand-in CA.
@ConscryptMode(ConscryptMode.Mode.OFF)
public class InviteByEmailTest {
    private StandIns standIns;
    private ActivityController<AddUserActivity> screen;

    @After
    public void tearDown() {
        if (screen != null) {
            screen.pause().stop().destroy();
        }
        AppState.getClient().signOut();
        standIns.stop();
    }

    @Test
    public void inviteGoesToInvitationService() throws Exception {
        // The invitation URL names no port: 443 of this run's own loopback address.
        standIns = SignedInApp.start(SignedInApp.ownHttps("carol", "secret3"));
        SignedInApp.signIn("carol", "secret3");

        screen = Robolectric.buildActivity(AddUserActivity.class, new Intent(AppState.getContext(), AddUserActivity.class)).setup();
        AddUserActivity search = screen.get();
        ((ClearButtonEditText) search.findViewById(R.id.add_contact_name)).setText("erin@example.org");
        search.findViewById(R.id.add_contact_search).performClick();
        Button invite = search.findViewById(R.id.add_contact_search_invite);
        SignedInApp.waitFor(invite::isShown);
        assertEquals("Invite erin@example.org", invite.getText().toString());
        invite.performClick();

        // Once the service has answered, the invitation's link is made and the screen closes.
        SignedInApp.waitFor(search::isFinishing);
        Map<String, Object> sent = standIns.side().invitations().get(0);
        assertEquals("carol", sent.get("from"));
        assertEquals(List.of("erin@example.org"), sent.get("to"));
    }
}
