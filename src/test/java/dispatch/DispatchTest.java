package dispatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import kotlin.Unit;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.calls.Call;
import app.calls.CallQueue;
import app.calls.CallStatus;
import app.channel.Channel2;
import app.chat.SessionManager;
import app.core2.AppState;
import com.seldezo.ui.SignedInApp;
import stubs.server.LtPeer;
import stubs.server.StandIns;

/**
 * The dispatcher's call queue: a dispatch channel's member speaks up, the server opens a call and
 * the dispatcher's app lists it in the channel's queue.
 */
@RunWith(RobolectricTestRunner.class)
public class DispatchTest {
    private StandIns standIns;
    private LtPeer bob;
    private SessionManager client;

    @After
    public void tearDown() {
        bob.close();
        client.signOut();
        standIns.stop();
    }

    @Test
    public void aMembersTextOpensACallInTheDispatchersQueue() throws Exception {
        standIns = SignedInApp.start("alice", "secret-a", "bob", "secret-b");
        standIns.lt().addChannel("desk", "alice", true, List.of("alice", "bob"));
        standIns.lt().addDispatcher("desk", "alice");
        bob = LtPeer.signIn(standIns.ltPort(), "bob", "secret-b");
        SignedInApp.waitFor(AppState::isReady);
        // Dispatch channels are a work network's: Alice signs in to the stand-in's network.
        client = SignedInApp.signIn("alice", "secret-a", "standin.workhost.example");
        SignedInApp.waitFor(() -> client.getContactList().findChannel("desk") != null
                && client.getContactList().findChannel("desk").getCallStore() != null);
        Channel2 desk = client.getContactList().findChannel("desk");
        CallQueue queue = desk.getCallStore();
        assertTrue(queue.getSequential());

        bob.command(Map.of("command", "channel_text_message", "to", "desk", "message", "need a pickup"));
        SignedInApp.waitFor(() -> !queue.isEmpty());
        Call call = queue.get(0);
        assertEquals("bob", call.getUser());
        assertEquals(CallStatus.RINGING, call.getStatus());

        // Alice takes it, as the call panel's take button does: the server gives it to her.
        AppState.getLazyRepo().getCallState().onCallStateRequested(desk, call, result -> Unit.INSTANCE);
        SignedInApp.waitFor(() -> queue.findActive() != null && queue.findActive().getStatus() == CallStatus.Active);
        assertEquals("alice", queue.findActive().getDispatcher());
    }
}
