package com.seldezo.ui;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.EditText;

import com.ibnux.banten.R;

import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.channel.Channel2;
import app.chat.SessionManager;
import app.core2.AppState;
import stubs.server.LtPeer;
import stubs.server.StandIns;

/**
 * A channel's talk screen offers the text field where the channel's settings, as its owner saved
 * them on the server, open texts to all (whatever its reputation setting): a text typed and sent
 * reaches the channel's other member.
 */
@RunWith(RobolectricTestRunner.class)
public class ChannelTextTest {
    private StandIns standIns;
    private LtPeer bob;
    private ActivityController<MainActivity> controller;

    @After
    public void tearDown() {
        AppState.getClient().signOut();
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        bob.close();
        standIns.stop();
    }

    @Test
    public void textTypedInTheTalkScreenReachesTheChannel() throws Exception {
        standIns = SignedInApp.startWithProfileServer("alice", "secret1", "bob", "secret2");
        bob = SignedInApp.teamWithBob(standIns);
        // Its owner opens texts to all, as his profile screen saves the channel's settings.
        bob.command(Map.of("command", "update_profile", "profile", Map.of("channel", "team", "allow_text_messages", "open")));
        SignedInApp.waitFor(() -> standIns.lt().savedChannelProfile("team") != null);
        SessionManager client = AppState.getClient();
        Channel2 team = SignedInApp.connectChannel(client, "team");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity home = controller.get();
        home.openContact(team, 1);
        SignedInApp.waitFor(() -> home.findViewById(R.id.texting_view).getVisibility() == View.VISIBLE);

        EditText text = home.findViewById(R.id.textingEditText);
        text.setText("hello team");
        home.findViewById(R.id.sendTextButton).performClick();
        assertEquals("hello team", bob.await("channel_text_message", 10000).get("message"));
    }
}
