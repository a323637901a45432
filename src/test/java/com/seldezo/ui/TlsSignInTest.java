package com.seldezo.ui;

import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import app.chat.SessionManager;
import app.connection.X509CertificateWrapper;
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

    /**
     * The trust managers check the chain in its wrapped form (PinnedTrustManager, HttpClient), so the
     * wrapped certificate keeps its validity: refused after its end and before its start.
     */
    @Test
    public void wrappedCertificateKeepsItsValidity() throws Exception {
        X509Certificate ca = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
                RuntimeEnvironment.getApplication().getAssets().open("seldezo-root-ca.crt"));
        X509Certificate wrapped = new X509CertificateWrapper(ca);
        wrapped.checkValidity();
        assertThrows(CertificateExpiredException.class,
                () -> wrapped.checkValidity(new Date(ca.getNotAfter().getTime() + 1000)));
        assertThrows(CertificateNotYetValidException.class,
                () -> wrapped.checkValidity(new Date(ca.getNotBefore().getTime() - 1000)));
    }
}
