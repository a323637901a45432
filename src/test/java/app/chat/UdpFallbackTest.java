package app.chat;

import static org.junit.Assert.assertNotNull;

import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

import app.buttons.ButtonOrigin;
import app.contacts.model.Contact;
import app.core2.AppState;
import app.message.CallManager;
import com.seldezo.ui.SignedInApp;
import stubs.server.LtPeer;
import stubs.server.StandIns;

/**
 * No datagram gets an answer (the stand-in drops them all): a talk press still reaches the
 * contact, as the voice message's connect falls back from its UDP attempt to TCP and its audio
 * goes over the pipe.
 */
@RunWith(RobolectricTestRunner.class)
public class UdpFallbackTest {
    private StandIns standIns;

    @After
    public void tearDown() {
        ShadowAudioRecord.clearSource();
        AppState.getClient().signOut();
        standIns.stop();
    }

    @Test
    public void voiceGoesOverTcpWhenUdpGetsNoAnswer() throws Exception {
        standIns = SignedInApp.start("alice", "secret-a", "bob", "secret-b");
        standIns.lt().addContacts("alice", "bob");
        standIns.lt().ignoreUdp(true);
        ShadowAudioRecord.setSource(new SignedInApp.Speech());
        SessionManager client = SignedInApp.signIn("alice", "secret-a");
        client.addContact("bob", true, null, true, true, null);
        try (LtPeer bob = LtPeer.signIn(standIns.ltPort(), "bob", "secret-b")) {
            SignedInApp.waitFor(() -> {
                Contact c = client.getContacts().findUser("bob");
                return c != null && !c.getMessages().isEmpty();
            });
            CallManager talk = AppState.getMessaging();
            talk.startFrom(ButtonOrigin.Screen, AppState.getPttButtons().getSettings(),
                    client.getContacts().findUser("bob"), null, null);
            Map<String, Object> message = bob.await("message", 20000);
            assertNotNull("the connect reached bob", message);
            String id = String.valueOf(message.get("message_id"));
            SignedInApp.waitFor(() -> bob.packetsOf(id).size() >= 10);
            talk.end();
            assertNotNull("the end reached bob", bob.await("end_message", 10000));
        }
    }
}
