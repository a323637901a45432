package app.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.seldezo.ui.SignedInApp;

import app.core2.AppState;
import app.signin.SignInContext;
import app.signin.SignInMethod;
import app.ui.CustomizationCallback;
import stubs.server.StandIns;

/**
 * Sign-in to a network: its server config is downloaded first (SignInCompletion finishes the
 * sign-in with it; ConnectCompletion reports a failed download).
 */
@RunWith(RobolectricTestRunner.class)
public class SignInConfigTest {
    private StandIns standIns;
    private HttpServer web;
    private final List<Object> results = new ArrayList<>();

    @After
    public void tearDown() {
        AppState.getClient().signOut();
        standIns.stop();
        if (web != null) {
            web.stop(0);
        }
    }

    private SessionManager signIn(String networkUrl) {
        SessionManager client = AppState.getClient();
        client.signIn(networkUrl, null, "alice", app.util2.StringUtils.encodeString("secret1"), null, null,
                false, false, false, new CustomizationCallback() {
                    @Override
                    public void onSuccess() {
                        results.add("ok");
                    }

                    @Override
                    public void onFailure(FetchError error) {
                        results.add(error);
                    }
                }, null, new SignInContext(SignInMethod.MANUAL));
        SignedInApp.waitFor(() -> !results.isEmpty() && (client.isSignedIn() || !"ok".equals(results.get(0))));
        return client;
    }

    /** The network's web server hands out the config that names the LT stand-in. */
    private String startWebServer() throws Exception {
        byte[] config = ("{\"network\":\"standin\",\"supernodes\":[\"127.0.0.1:" + standIns.ltPort() + "\"],"
                + "\"logins\":[\"127.0.0.1:" + standIns.ltPort() + "\"],\"use_auth_tokens\":false}")
                .getBytes(StandardCharsets.UTF_8);
        web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        web.createContext("/download/android-servers.config", x -> {
            x.sendResponseHeaders(200, config.length);
            x.getResponseBody().write(config);
            x.close();
        });
        web.start();
        return "http://127.0.0.1:" + web.getAddress().getPort() + "/";
    }

    @Test
    public void downloadedConfigCompletesTheSignIn() throws Exception {
        standIns = SignedInApp.start("alice", "secret1");
        SessionManager client = signIn(startWebServer());
        assertEquals(List.of("ok"), results);
        assertTrue(client.isSignedIn());
        assertEquals("alice", client.getAccountStore().getActiveAccount().getDisplayName());
        assertNull(client.getChatTitle());
    }

    @Test
    public void failedDownloadReportsANetworkError() throws Exception {
        standIns = SignedInApp.start("alice", "secret1");
        // Nothing listens there any more.
        int port;
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = closed.getLocalPort();
        }

        SessionManager client = signIn("http://127.0.0.1:" + port + "/");
        assertEquals(List.of(CustomizationCallback.FetchError.NETWORK), results);
        assertFalse(client.isSignedIn());
        assertNull(client.getChatTitle());
    }
}
