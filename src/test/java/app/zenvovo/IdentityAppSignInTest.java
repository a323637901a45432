package app.zenvovo;

import static org.junit.Assert.assertFalse;

import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.chat.SessionManager;
import app.core2.AppState;
import app.util2.StringUtils;
import com.seldezo.platform.plugins.PlugInEnvironmentHolder;
import com.seldezo.ui.SeldezoApplication;
import com.seldezo.ui.SignedInApp;
import stubs.server.IdentityApp;
import stubs.server.StandIns;

/**
 * The identity plug-in, started with the app, binds the identity app: with no user there it signs
 * nothing in; a user signing in there signs the app in with the credentials the identity app keeps
 * for it ("user/network" and the password).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = IdentityAppSignInTest.WithIdentityApp.class)
public class IdentityAppSignInTest {
    static IdentityApp identityApp;

    /** The device has the identity app installed before the app starts. */
    public static class WithIdentityApp extends SeldezoApplication {
        @Override
        public void onCreate() {
            identityApp = new IdentityApp();
            identityApp.install(this);
            super.onCreate();
        }
    }

    private StandIns standIns;

    @After
    public void tearDown() {
        // The plug-in environment is process-wide: the next tests' apps start without this sign-in.
        PlugInEnvironmentHolder.INSTANCE.getEnvironment().getAutoSignIn().setPendingAction(null);
        AppState.getClient().signOut();
        standIns.stop();
    }

    @Test
    public void identityAppUserSignsTheAppIn() throws Exception {
        standIns = SignedInApp.start("kate", "secret5");
        SessionManager client = AppState.getClient();
        assertFalse(client.isSignedIn());

        identityApp.signIn(Map.of("USR", "kate/standin.workhost.example:" + standIns.httpsPort(),
                "PWD", StringUtils.encodeString("secret5")));

        SignedInApp.waitFor(() -> client.isSignedIn() && "kate".equals(client.getUsername()));
    }

    /** The user signing out in the identity app signs the app out too. */
    @Test
    public void identityAppUserSignsTheAppOut() throws Exception {
        standIns = SignedInApp.start("kate", "secret5");
        SessionManager client = AppState.getClient();
        identityApp.signIn(Map.of("USR", "kate/standin.workhost.example:" + standIns.httpsPort(),
                "PWD", StringUtils.encodeString("secret5")));
        SignedInApp.waitFor(client::isSignedIn);

        identityApp.signOut();

        SignedInApp.waitFor(() -> !client.isSignedIn());
    }
}
