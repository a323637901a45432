package app.newconversations;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.channel.ChatUser;
import app.chat.SessionManager;
import app.core2.AppState;
import app.core2.FeatureFlags;
import app.ui.AppGlobals;
import com.seldezo.ui.MainActivity;
import com.seldezo.ui.ProxyActivity;
import com.seldezo.ui.SignedInApp;
import stubs.server.LtPeer;
import stubs.server.SideServices;
import stubs.server.StandIns;

/**
 * New conversations, remote flag new_conversations_enabled on: a text from a contact shows a "new
 * conversation" notification naming him as the lists do (his full name); an answer to him takes it
 * down; his next text shows it again, whose Respond opens his talk screen, and while it is open his
 * texts add no notification.
 */
@RunWith(RobolectricTestRunner.class)
public class NewConversationsTest {
    @Test
    public void notificationFollowsTheConversation() throws Exception {
        StandIns.Config c = new StandIns.Config().account("alice", "secret-a").account("bob", "secret-b");
        c.httpsPort = 0;
        c.fullNames.put("bob", "Bob Brown");
        StandIns standIns = SignedInApp.start(c.contacts("alice", "bob"));
        SideServices flags = SignedInApp.fetchFlags(() -> FeatureFlags.getInstance().isNewConversationsEnabled(),
                "new_conversations_enabled", true);
        LtPeer bob = LtPeer.signIn(standIns.ltPort(), "bob", "secret-b");
        ActivityController<MainActivity> main = null;
        try {
            SignedInApp.waitFor(AppState::isReady);
            SessionManager client = SignedInApp.signIn("alice", "secret-a");
            SignedInApp.waitFor(() -> client.getContactList().findUser("bob") != null
                    && client.getContactList().findUser("bob").getStatus() == 2);
            ChatUser contact = client.getContactList().findUser("bob");

            text(bob, "hi from bob", 7);
            SignedInApp.waitFor(() -> notification() != null);
            client.sendUserText(contact, "hi bob", null);
            SignedInApp.waitFor(() -> notification() == null);

            text(bob, "are you there", 8);
            SignedInApp.waitFor(() -> notification() != null);
            Robolectric.buildActivity(ProxyActivity.class, shadowOf(notification().actions[0].actionIntent).getSavedIntent()).create();
            Intent talk;
            while (!(talk = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).hasExtra("com.seldezo.openTalkScreen")) {
            }
            main = Robolectric.buildActivity(MainActivity.class, talk).setup();
            SignedInApp.waitFor(() -> client.getSelectedContact().getContact() != null
                    && "bob".equals(client.getSelectedContact().getContact().getName()));

            text(bob, "still there?", 9);
            SignedInApp.waitFor(() -> client.getHistory().loadMessages(contact, 10, 4096, null, null).getItems().stream()
                    .anyMatch(item -> "still there?".equals(item.getText())));
            assertNull(notification());
        } finally {
            if (main != null) {
                main.pause().stop().destroy();
            }
            bob.close();
            AppState.getClient().signOut();
            SignedInApp.clearFlags(flags, () -> !FeatureFlags.getInstance().isNewConversationsEnabled(),
                    "new_conversations_enabled");
            standIns.stop();
        }
    }

    private static void text(LtPeer bob, String text, int id) throws Exception {
        bob.command(Map.of("command", "text_message", "to", "alice", "message", text, "id", id, "uid", "t" + id));
    }

    /** The new conversation notification for bob, as the shade shows it; null when none. */
    private static Notification notification() {
        NotificationManager notifications = AppGlobals.appContext.getSystemService(NotificationManager.class);
        return shadowOf(notifications).getAllNotifications().stream()
                .filter(n -> String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)).equals("New conversation with Bob Brown"))
                .findFirst().orElse(null);
    }
}
