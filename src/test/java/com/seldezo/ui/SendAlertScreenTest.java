package com.seldezo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.ibnux.banten.R;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import app.channel.Channel2;
import app.chat.SessionManager;
import app.core2.AppState;
import stubs.server.LtPeer;
import stubs.server.StandIns;

/**
 * A channel owner's talk screen: its actions menu opens the send-alert screen for the channel; an
 * alert with no text is refused, the alert typed there and sent reaches the other member, and the
 * screen closes. A contact's talk screen: its alert button opens the screen, and its long press
 * sends him the default alert.
 */
@RunWith(RobolectricTestRunner.class)
public class SendAlertScreenTest {
    private StandIns standIns;
    private LtPeer bob;
    private ActivityController<MainActivity> main;
    private ActivityController<SendAlertActivity> screen;

    @After
    public void tearDown() {
        AppState.getClient().signOut();
        if (screen != null) {
            screen.pause().stop().destroy();
        }
        if (main != null) {
            main.pause().stop().destroy();
        }
        bob.close();
        standIns.stop();
    }

    @Test
    public void alertTypedOnTheAlertScreenReachesTheChannel() throws Exception {
        standIns = SignedInApp.start("alice", "secret-a", "bob", "secret-b");
        standIns.lt().addChannel("team", "alice", false, List.of("alice", "bob"));
        bob = LtPeer.signIn(standIns.ltPort(), "bob", "secret-b");
        SignedInApp.waitFor(AppState::isReady);
        SessionManager client = SignedInApp.signIn("alice", "secret-a");
        Channel2 team = SignedInApp.connectChannel(client, "team");
        main = SignedInApp.talkScreen(team);
        MainActivity home = main.get();

        SignedInApp.popupItem(home.findViewById(R.id.details_button_actions), R.id.details_menu_send_alert).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(SendAlertActivity.class.getName(), intent.getComponent().getClassName());

        screen = Robolectric.buildActivity(SendAlertActivity.class, intent).setup();
        SendAlertActivity alert = screen.get();
        // Sent with no text, the channel's alert is refused with words that tell why.
        alert.onOptionsItemSelected(new RoboMenuItem(R.id.menu_send));
        SignedInApp.waitFor(() -> "Type the alert's text: a channel or group alert can't be empty.".equals(SignedInApp.toastText()), 5);
        ((EditText) alert.findViewById(R.id.data)).setText("call me back");
        alert.onOptionsItemSelected(new RoboMenuItem(R.id.menu_send));
        assertEquals("call me back", bob.await("channel_alert", 10000).get("message"));
        SignedInApp.waitFor(alert::isFinishing);
    }

    @Test
    public void alertButtonOpensTheScreenAndItsLongPressSendsTheDefaultAlert() throws Exception {
        standIns = SignedInApp.start("alice", "secret-a", "bob", "secret-b");
        bob = SignedInApp.contactWithBob(standIns);
        SessionManager client = AppState.getClient();
        SignedInApp.waitFor(() -> client.getContactList().findUser("bob").getStatus() == 2);
        main = SignedInApp.talkScreen(client.getContactList().findUser("bob"));
        MainActivity home = main.get();
        View button = home.findViewById(R.id.details_button_alert);
        SignedInApp.waitFor(() -> button.getVisibility() == View.VISIBLE);

        button.performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(SendAlertActivity.class.getName(), intent.getComponent().getClassName());
        button.performLongClick();
        assertNotNull(bob.await("alert", 10000));
        String sent = AppState.getLanguageManager().lookupString("toast_alert_sent");
        SignedInApp.waitFor(() -> sent.equals(SignedInApp.toastText()));
    }
}
