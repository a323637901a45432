package app.chat;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import analytics.ContactEvent;
import app.channel.ChatUser;
import com.seldezo.ui.MainActivity;
import com.seldezo.ui.SignedInApp;
import stubs.server.LtPeer;
import stubs.server.StandIns;

/**
 * The app goes to the background (its screen pauses): after the sleep delay the client tells the
 * server "sleep". Back in front, it tells it "wake", and a text reaches it.
 */
@RunWith(RobolectricTestRunner.class)
public class SleepWakeTest {
    private StandIns standIns;
    private LtPeer bob;
    private SessionManager client;
    private ActivityController<MainActivity> controller;

    @After
    public void tearDown() {
        bob.close();
        client.signOut();
        controller.pause().stop().destroy();
        standIns.stop();
    }

    @Test
    public void backgroundSleepsAndFrontWakes() throws Exception {
        standIns = SignedInApp.start("alice", "secret-a", "bob", "secret-b");
        bob = LtPeer.signIn(standIns.ltPort(), "bob", "secret-b");
        client = SignedInApp.signIn("alice", "secret-a");
        client.addContact("bob", false, ContactEvent.Source.SEARCH_USER);
        ChatUser user = client.getContactList().findUser("bob");
        controller = Robolectric.buildActivity(MainActivity.class).setup();

        controller.pause();
        SignedInApp.waitFor(() -> standIns.lt().asleep("alice"), 40);

        controller.resume();
        SignedInApp.waitFor(() -> !standIns.lt().asleep("alice"));
        bob.command(Map.of("command", "text_message", "to", "alice", "message", "awake?", "id", 9, "uid", "s1"));
        assertEquals("awake?", SignedInApp.awaitText(client, user));
    }
}
