package webex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.text.TextUtils;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;

import accounts.ServiceKind;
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
        SignedInApp.clearFlags(flags, () -> !FeatureFlags.getInstance().isWebexLoginEnabled(), "enable_cisco_webex_login");
        standIns.stop();
    }

    @Test
    public void pageTokenSignsTheAccountIn() throws Exception {
        standIns = SignedInApp.startWorkNetwork("north", "north.corpnet.example", "ann", "secret1");
        flags = SignedInApp.fetchFlags(() -> FeatureFlags.getInstance().isWebexLoginEnabled(), "enable_cisco_webex_login", true);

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
