package com.seldezo.ui.dispatch;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.Button;

import java.util.List;
import java.util.Map;

import com.ibnux.banten.R;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.calls.Call;
import app.calls.CallQueue;
import app.calls.CallStatus;
import app.chat.SessionManager;
import app.core2.AppState;
import com.seldezo.ui.SignedInApp;
import stubs.server.LtPeer;
import stubs.server.StandIns;

/** The dispatcher's call view: its button accepts a queued call, then ends it. */
@RunWith(RobolectricTestRunner.class)
public class DispatchCallViewTest {
    private StandIns standIns;
    private LtPeer bob;
    private SessionManager client;
    private ActivityController<DispatchCallHistoryActivity> controller;

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        bob.close();
        client.signOut();
        standIns.stop();
    }

    @Test
    public void acceptsAQueuedCallAndEndsIt() throws Exception {
        standIns = SignedInApp.start("alice", "secret-a", "bob", "secret-b");
        standIns.lt().addChannel("desk", "alice", true, List.of("alice", "bob"));
        standIns.lt().addDispatcher("desk", "alice");
        bob = LtPeer.signIn(standIns.ltPort(), "bob", "secret-b");
        SignedInApp.waitFor(AppState::isReady);
        client = SignedInApp.signIn("alice", "secret-a", "standin.workhost.example");
        SignedInApp.waitFor(() -> client.getContactList().findChannel("desk") != null
                && client.getContactList().findChannel("desk").getCallStore() != null);
        CallQueue queue = client.getContactList().findChannel("desk").getCallStore();
        bob.command(Map.of("command", "channel_text_message", "to", "desk", "message", "need a pickup"));
        SignedInApp.waitFor(() -> !queue.isEmpty());
        Call call = queue.get(0);

        controller = Robolectric.buildActivity(DispatchCallHistoryActivity.class, DispatchCallHistoryActivity.IntentFactory
                .createIntent(RuntimeEnvironment.getApplication(), "desk", "bob", null, call.getId())).setup();
        Button action = controller.get().findViewById(R.id.dispatch_action_button);
        assertEquals(AppState.getLanguageManager().lookupString("accept"), action.getText().toString());
        action.performClick();
        SignedInApp.waitFor(() -> queue.findActive() != null && queue.findActive().getStatus() == CallStatus.Active);
        assertEquals("alice", queue.findActive().getDispatcher());

        String end = AppState.getLanguageManager().lookupString("dispatch_end_call");
        SignedInApp.waitFor(() -> action.getVisibility() == View.VISIBLE && end.equals(action.getText().toString()));
        action.performClick();
        // The server's answer to end_call takes the call off the queue.
        SignedInApp.waitFor(queue::isEmpty);
    }
}
