package app.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.net.InetAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import app.channel.NewsBot;
import app.chat.NetworkConfig;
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
        SignedInApp.awaitClient();
        StandIns.Config c = new StandIns.Config();
        c.account("alice", "secret-a");
        // The feed the news host serves.
        c.news.add("Channels can now be muted");
        // The news URL names no port: 443, on a loopback address of this run's own.
        ThreadLocalRandom r = ThreadLocalRandom.current();
        c.httpsAddress = "127." + r.nextInt(1, 255) + "." + r.nextInt(256) + "." + r.nextInt(1, 255);
        StandIns standIns = StandIns.start(c);
        // The nearest supernodes a sign-in saved are process-wide: an earlier test's are gone.
        NetworkConfig.setServers(null);
        SignedInApp.useServer(standIns);
        SideServices flags = new SideServices(standIns.lt(), "standin", Map.of());
        flags.start(InetAddress.getLoopbackAddress(), 0, null);
        flags.setRemoteConfig("enable_newsbot", true);
        // By default the bot waits for the user's first message.
        flags.setRemoteConfig("delay_newsbot_until_activity", false);
        System.setProperty("firebase.remoteconfig.url", "http://127.0.0.1:" + flags.port() + "/remote-config");
        FeatureFlags.getInstance().configure(null);
        SignedInApp.waitFor(() -> FeatureFlags.getInstance().isNewsbotEnabled()
                && !FeatureFlags.getInstance().isNewsbotDelayedUntilActivity());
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
            // The flags are process-wide: the next tests fetch none.
            flags.setRemoteConfig("enable_newsbot", null);
            flags.setRemoteConfig("delay_newsbot_until_activity", null);
            FeatureFlags.getInstance().configure(null);
            SignedInApp.waitFor(() -> !FeatureFlags.getInstance().isNewsbotEnabled());
            System.clearProperty("firebase.remoteconfig.url");
            flags.stop();
            standIns.stop();
        }
    }
}
