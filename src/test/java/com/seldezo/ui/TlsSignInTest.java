package com.seldezo.ui;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import app.chat.SessionManager;
import app.core2.AppState;
import stubs.server.StandIns;

/**
 * Sign-in over TLS: the LT stand-in's certificate is issued by the stand-in CA, which the build
 * puts in the app's assets under the names of the CAs the app pins (PinnedTrustManager).
 */
@RunWith(RobolectricTestRunner.class)
// The JDK's TLS on both ends: with Conscrypt first, the stand-in can't start TLS on a socket
// whose first byte it has read.
@ConscryptMode(ConscryptMode.Mode.OFF)
public class TlsSignInTest {
    @Test
    public void signsInOverTls() throws Exception {
        StandIns standIns = SignedInApp.start("alice", "secret-a");
        try {
            // The advanced settings' TLS box.
            AppState.getConfig().enableTlsEntry().setValue(true);
            SessionManager client = SignedInApp.signIn("alice", "secret-a");
            assertTrue(client.isSignedIn());
            client.signOut();
        } finally {
            standIns.stop();
        }
    }
}
