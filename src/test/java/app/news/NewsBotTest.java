package app.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import app.channel.NewsBot;
import app.chat.SessionManager;
import app.core2.FeatureFlags;
import app.history2.BaseItem;
import app.history2.HistoryQueue;
import com.seldezo.ui.SignedInApp;
import stubs.server.SideServices;
import stubs.server.StandIns;

/**
 * The news bot, registered when the client is ready and turned on by the remote "enable_newsbot"
 * flag: at sign-in it fetches the feed from the news host over HTTPS, and the feed's item shows in
 * the news bot's conversation.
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
        try {
            // The bot's contact joins the account's list at sign-in.
            assertNotNull(client.getContactList().find(NewsBot.INSTANCE));
            HistoryQueue history = client.getHistory();
            SignedInApp.waitFor(() -> !history.loadMessages(NewsBot.INSTANCE, 10, 4096, null, null).getItems().isEmpty());
            List<BaseItem> items = history.loadMessages(NewsBot.INSTANCE, 10, 4096, null, null).getItems();
            assertEquals("Channels can now be muted", items.get(0).getText());
            assertEquals("News", NewsBot.INSTANCE.getAlias());
        } finally {
            client.signOut();
            SignedInApp.clearFlags(flags, () -> !FeatureFlags.getInstance().isNewsbotEnabled(),
                    "enable_newsbot", "delay_newsbot_until_activity");
            standIns.stop();
        }
    }
}
