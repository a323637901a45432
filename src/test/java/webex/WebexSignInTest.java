package webex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.text.TextUtils;
import android.webkit.WebView;

import java.net.InetAddress;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;

import accounts.ServiceKind;
import app.chat.NetworkConfig;
import app.chat.SessionManager;
import app.core2.AppState;
import app.core2.FeatureFlags;
import com.ibnux.banten.R;
import com.seldezo.ui.SignedInApp;
import com.seldezo.ui.SigninActivity;
import stubs.server.SideServices;
import stubs.server.StandIns;

/**
 * Webex sign-in (remote flag "enable_cisco_webex_login" on): the sign-in screen's Webex button
 * opens the web sign-in page; the page hands the account's token to the bridge, and the app signs
 * in to the account's network with it.
 */
@RunWith(RobolectricTestRunner.class)
// The JDK's TLS, whose trust store (pom.xml) holds the stand-in CA.
@ConscryptMode(ConscryptMode.Mode.OFF)
public class WebexSignInTest {
    private StandIns standIns;
    private SideServices flags;
    private ActivityController<SigninActivity> screen;

    @After
    public void tearDown() {
        screen.destroy();
        AppState.getClient().signOut();
        // The flags are process-wide: the next tests fetch none.
        flags.setRemoteConfig("enable_cisco_webex_login", null);
        FeatureFlags.getInstance().configure(null);
        SignedInApp.waitFor(() -> !FeatureFlags.getInstance().isWebexLoginEnabled());
        System.clearProperty("firebase.remoteconfig.url");
        flags.stop();
        standIns.stop();
    }

    @Test
    public void pageTokenSignsTheAccountIn() throws Exception {
        SignedInApp.awaitClient();
        StandIns.Config c = new StandIns.Config();
        c.network = "north";
        c.extraHosts.add("north.corpnet.example");
        ThreadLocalRandom r = ThreadLocalRandom.current();
        c.httpsAddress = "127." + r.nextInt(1, 255) + "." + r.nextInt(256) + "." + r.nextInt(1, 255);
        c.account("ann", "secret1");
        standIns = StandIns.start(c);
        NetworkConfig.setServers(null);
        SignedInApp.useServer(standIns);
        flags = new SideServices(standIns.lt(), "north", Map.of());
        flags.start(InetAddress.getLoopbackAddress(), 0, null);
        flags.setRemoteConfig("enable_cisco_webex_login", true);
        System.setProperty("firebase.remoteconfig.url", "http://127.0.0.1:" + flags.port() + "/remote-config");
        FeatureFlags.getInstance().configure(null);
        SignedInApp.waitFor(() -> FeatureFlags.getInstance().isWebexLoginEnabled());

        screen = Robolectric.buildActivity(SigninActivity.class).setup();
        SigninActivity signIn = screen.get();
        signIn.findViewById(R.id.login_signin_with_webex).performClick();
        WebView[] web = new WebView[1];
        SignedInApp.waitFor(() -> signIn.getSupportFragmentManager().findFragmentByTag("webex") != null
                && (web[0] = signIn.getSupportFragmentManager().findFragmentByTag("webex").getView().findViewById(R.id.web_view)) != null
                && !TextUtils.isEmpty(shadowOf(web[0]).getLastLoadedUrl()));

        // The page, signed in with the identity service, hands over the account's network token.
        String token = standIns.signIn().signIn("ann", "secret1");
        WebexAuthBridge bridge = (WebexAuthBridge) shadowOf(web[0]).getJavascriptInterface("SeldezoWebView");
        bridge.getTokens("{\"username\":\"ann\",\"network\":\"north\",\"lt_token\":\"" + token + "\"}");

        SessionManager client = AppState.getClient();
        SignedInApp.waitFor(() -> client.isSignedIn() && "ann".equals(client.getUsername()) && signIn.isFinishing());
        assertEquals(ServiceKind.Webex, client.getAccountStore().getActiveAccount().getServiceType());
    }
}
