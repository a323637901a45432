package app.newconversations;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.chat.SessionManager;
import app.core2.AppState;
import app.plugin.PluginFactory;
import app.ui.AppGlobals;
import com.seldezo.platform.plugins.PlugInEnvironmentHolder;
import com.seldezo.ui.SignedInApp;
import com.seldezo.ui.TileIcons;
import stubs.server.LtPeer;
import stubs.server.StandIns;

/**
 * New conversations: a text from a contact, received by the signed-in app, shows a "new
 * conversation" notification that names him as the lists do (his full name). The app's own
 * plug-in is behind its remote flag (off here), so the tracker is built with the factory's own
 * switch, from the app's plug-in environment.
 */
@RunWith(RobolectricTestRunner.class)
public class NewConversationsTest {
    @Test
    public void textFromAContactShowsANotification() throws Exception {
        StandIns.Config c = new StandIns.Config().account("alice", "secret-a").account("bob", "secret-b");
        c.httpsPort = 0;
        c.fullNames.put("bob", "Bob Brown");
        StandIns standIns = SignedInApp.start(c.contacts("alice", "bob"));
        LtPeer bob = LtPeer.signIn(standIns.ltPort(), "bob", "secret-b");
        try {
            SignedInApp.waitFor(AppState::isReady);
            SessionManager client = SignedInApp.signIn("alice", "secret-a");
            SignedInApp.waitFor(() -> client.getContactList().findUser("bob") != null
                    && client.getContactList().findUser("bob").getStatus() == 2);
            new PluginFactory(true).createTracker(PlugInEnvironmentHolder.INSTANCE.getEnvironment(), new TileIcons());

            bob.command(Map.of("command", "text_message", "to", "alice", "message", "hi from bob", "id", 7, "uid", "t1"));
            NotificationManager notifications = AppGlobals.appContext.getSystemService(NotificationManager.class);
            SignedInApp.waitFor(() -> shadowOf(notifications).getAllNotifications().stream()
                    .anyMatch(n -> String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)).equals("New conversation with Bob Brown")));
        } finally {
            bob.close();
            AppState.getClient().signOut();
            standIns.stop();
        }
    }
}
