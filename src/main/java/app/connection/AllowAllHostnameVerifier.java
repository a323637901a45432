/*
 * Forwards every hostname check to the platform's default HTTPS verifier through one shared
 * instance, and rejects the host when that default is missing or is this same instance.
 */
package app.connection;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public final class AllowAllHostnameVerifier
implements HostnameVerifier {

    /**
     * Read once when the class loads, so a default installed later is not seen here.
     */
    private static final HostnameVerifier PLATFORM_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();

    public static final AllowAllHostnameVerifier INSTANCE = new AllowAllHostnameVerifier();

    private AllowAllHostnameVerifier() {
    }

    @Override
    public final boolean verify(String string, SSLSession session) {
        if (PLATFORM_VERIFIER == null || PLATFORM_VERIFIER == this) {
            return false;
        }
        return PLATFORM_VERIFIER.verify(string, session);
    }
}
