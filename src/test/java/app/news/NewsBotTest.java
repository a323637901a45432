package app.news;

import static org.junit.Assert.assertEquals;

import java.util.List;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;

import app.channel.NewsBot;
import app.chat.SessionManager;
import app.core2.FeatureFlags;
import app.history2.BaseItem;
import app.history2.HistoryQueue;
import com.ibnux.banten.R;
import com.seldezo.ui.MainActivity;
import com.seldezo.ui.SignedInApp;
import stubs.server.SideServices;
import stubs.server.StandIns;

/**
 * The news bot, registered when the client is ready and turned on by the remote "enable_newsbot"
 * flag: at sign-in it fetches the feed from the news host over HTTPS, and the feed's item shows in
 * the news bot's conversation, named by the feed in the lists and on its talk screen, whose History
 * tab shows the item. With the flag off, the next sign-in leaves the bot out of the account's
 * list.
 */
@RunWith(RobolectricTestRunner.class)
// The JDK's TLS, whose trust store (pom.xml) holds the stand-in CA.
@ConscryptMode(ConscryptMode.Mode.OFF)
public class NewsBotTest {
    @Test
    public void theFeedReachesTheNewsBotConversation() throws Exception {
        // The news URL names no port: 443 of this run's own loopback address.
        StandIns.Config c = SignedInApp.ownHttps("alice", "secret-a");
        // The feed the news host serves.
        c.news.add("Channels can now be muted");
        StandIns standIns = SignedInApp.start(c);
        // By default the bot waits for the user's first message.
        SideServices flags = SignedInApp.fetchFlags(() -> FeatureFlags.getInstance().isNewsbotEnabled()
                && !FeatureFlags.getInstance().isNewsbotDelayedUntilActivity(),
                "enable_newsbot", true, "delay_newsbot_until_activity", false);
        SessionManager client = SignedInApp.signIn("alice", "secret-a");
        ActivityController<MainActivity> controller = null;
        try {
            // The bot's contact joins the account's list at sign-in.
            SignedInApp.waitFor(() -> client.getContactList().find(NewsBot.INSTANCE) != null);
            HistoryQueue history = client.getHistory();
            SignedInApp.waitFor(() -> !history.loadMessages(NewsBot.INSTANCE, 10, 4096, null, null).getItems().isEmpty());
            List<BaseItem> items = history.loadMessages(NewsBot.INSTANCE, 10, 4096, null, null).getItems();
            assertEquals("Channels can now be muted", items.get(0).getText());
            assertEquals("News", NewsBot.INSTANCE.getAlias());

            // The lists (Recents and Contacts) name it by the feed, and so does its talk screen.
            controller = Robolectric.buildActivity(MainActivity.class).setup();
            MainActivity home = controller.get();
            SignedInApp.waitFor(() -> rowsShowing(home.findViewById(R.id.main_home), "News") == 2);
            assertEquals(0, rowsShowing(home.findViewById(R.id.main_home), "f##"));
            home.openContact(NewsBot.INSTANCE, 1);
            SignedInApp.waitFor(() -> home.getCurrentContact() == NewsBot.INSTANCE);
            assertEquals("News", String.valueOf(home.getTitle()));
            // Its History tab shows the feed's item (the server's history is off).
            home.handleCommonClick(R.id.menu_show_history);
            ListView rows = home.findViewById(R.id.details_history_list);
            SignedInApp.waitFor(() -> rowsShowing(rows, "Channels can now be muted") == 1);
        } finally {
            if (controller != null) {
                controller.pause().stop().destroy();
            }
            client.signOut();
            SignedInApp.clearFlags(flags, () -> !FeatureFlags.getInstance().isNewsbotEnabled(),
                    "enable_newsbot", "delay_newsbot_until_activity");
        }
        try {
            // With the flag off, the next sign-in leaves the bot out of the list.
            SignedInApp.signIn("alice", "secret-a");
            SignedInApp.waitFor(() -> client.getContactList().find(NewsBot.INSTANCE) == null);
        } finally {
            client.signOut();
            standIns.stop();
        }
    }

    /** The rows of the lists under v that show the text. */
    private static int rowsShowing(View v, String text) {
        int n = 0;
        if (v instanceof ListView) {
            ListView list = (ListView) v;
            for (int i = 0; i < list.getCount(); i++) {
                n += shows(list.getAdapter().getView(i, null, list), text) ? 1 : 0;
            }
            return n;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            n += rowsShowing(((ViewGroup) v).getChildAt(i), text);
        }
        return n;
    }

    private static boolean shows(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) {
            return true;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (shows(((ViewGroup) v).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }
}
