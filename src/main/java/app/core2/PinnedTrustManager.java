/*
 * Validates TLS certificate chains against one of two CA certificates bundled in the application's
 * assets, picked by the host name given at construction. Each CA is loaded once into a trust
 * manager shared by all instances through double-checked locking on volatile static fields. An
 * instance delegates chain validation to the chosen manager after wrapping every certificate in
 * X509CertificateWrapper, and for server chains it also requires the leaf certificate's common
 * name to equal the host. A chain is rejected when its CA failed to load.
 */
package app.core2;

import app.connection.X509CertificateWrapper;
import app.chat.Log2;
import app.core.ServerClock;
import app.util2.ListUtils;

import android.annotation.SuppressLint;
import android.os.SystemClock;

import com.seldezo.ui.SeldezoBaseApplication;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

@SuppressLint("CustomX509TrustManager")
public final class PinnedTrustManager implements X509TrustManager {
	private static volatile X509TrustManager primaryTrustManager = null;
	private static volatile X509TrustManager secondaryTrustManager = null;
	private static final String[] trustedHosts = new String[] { "tls.alpha.example", "tls.beta.example" };

	// Hosts from the list are checked against the primary CA, all others against the secondary one
	public PinnedTrustManager(String host) {
		// A null host always goes to the secondary CA.
		boolean primary = (host != null) && (ListUtils.indexOfString(trustedHosts, host) > -1);
		if (primary) {
			// The unlocked read skips the lock once loaded, and the second check under the lock
			// stops two threads loading the same CA; if loading fails the field stays null and the
			// next instance retries.
			if (null == primaryTrustManager) {
				synchronized (PinnedTrustManager.class) {
					if (null == primaryTrustManager) {
						primaryTrustManager = loadTrustManager("seldezo-root-ca.crt");
					}
				}
			}
			delegate = primaryTrustManager;
		}
		else {
			if (null == secondaryTrustManager) {
				synchronized (PinnedTrustManager.class) {
					if (null == secondaryTrustManager) {
						secondaryTrustManager = loadTrustManager("zes-root-ca.crt");
					}
				}
			}
			delegate = secondaryTrustManager;
		}
		this.host = host;
	}

	private final String host;
	private final X509TrustManager delegate;

	private X509Certificate[] wrapCertificates(X509Certificate[] certs) {
		if ((certs != null) && (certs.length > 0)) {
			// A new array is built so the caller's array is left untouched; null or empty input is
			// returned as is.
			X509Certificate[] wrapped = new X509Certificate[certs.length];
			for (int i = 0; i < certs.length; i++) {
				wrapped[i] = new X509CertificateWrapper(certs[i]);
			}
			certs = wrapped;
		}
		return certs;
	}

	private static X509TrustManager loadTrustManager(String fileName) {
		int time = ServerClock.NONE;
		InputStream s = null;

		try {
			time = (int)SystemClock.elapsedRealtime();

			CertificateFactory factory = CertificateFactory.getInstance("X.509");
			s = SeldezoBaseApplication.getInstance().getAssets().open(fileName);
			Certificate cert = factory.generateCertificate(s);

			String alias = "ca";
			String type = KeyStore.getDefaultType();
			KeyStore store = KeyStore.getInstance(type);
			// Loading from a null stream creates an empty key store, so afterwards it holds only
			// the bundled CA and only chains ending in that CA pass.
			store.load(null, null);
			store.setCertificateEntry(alias, cert);

			String algorithm = TrustManagerFactory.getDefaultAlgorithm();
			TrustManagerFactory factory2 = TrustManagerFactory.getInstance(algorithm);

			factory2.init(store);

			TrustManager[] cms = factory2.getTrustManagers();
			X509TrustManager tm = null;
			// Only the first trust manager is used, and only if it is an X509TrustManager;
			// otherwise the load fails and null is returned.
			if ((cms != null) && (cms.length > 0) &&
				(cms[0] instanceof X509TrustManager)) {
				tm = (X509TrustManager)cms[0];
			}
			if (null == tm) {
				throw new Exception("No valid trust managers returned");
			}

			time = (int)SystemClock.elapsedRealtime() - time;
			Log2.logInfo("Loaded Example CA from " + fileName + " in " + time + " ms");

			return tm;
		}
		catch (Exception ex) {
			Log2.logError("Failed to load Example CA: " + ex);
		}
		finally {
			// The asset stream is closed on both success and failure.
			ImageUtils.closeQuietly(s);
		}

		return null;
	}

    @Override
    public final void checkClientTrusted(final X509Certificate[] certs, final String authType) throws CertificateException {
		// A null or empty chain is rejected before the delegate is consulted.
		if ((certs == null) || (certs.length < 1)) {
			throw new CertificateException("Empty certificate chain");
		}
		if (null == delegate) {
			throw new CertificateException("CA is not available");
		}
		delegate.checkClientTrusted(wrapCertificates(certs), authType);
    }

    @Override
    public final void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {
		if ((certs == null) || (certs.length < 1)) {
			throw new CertificateException("Empty certificate chain");
		}

		// In CANONICAL form attribute names are lowercase with no space after commas, which is why
		// parts are matched against "cn=" directly.
		String name = certs[0].getSubjectX500Principal().getName("CANONICAL");

		if (delegate != null) {
			if (host != null) {
				// The host must match the common name of the leaf certificate
				String expected = "";
				if (null != name) {
					// Example: for the subject "cn=a.example,o=x" the first part gives expected
					// "a.example", which must equal host ignoring case.
					String[] parts = name.split(",");
					for (String s : parts) {
						if (s.startsWith("cn=")) {
							expected = s.substring(3);
							break;
						}
					}
				}
				if (!host.equalsIgnoreCase(expected)) {
					throw new CertificateException("Certificate name doesn't match: " + expected + " vs " + host);
				}
			}
			else {
				// With no host the name check is skipped and only the chain is validated against
				// the CA.
				Log2.logInfo("WARNING. Skipped CN check");
			}
			delegate.checkServerTrusted(wrapCertificates(certs), authType);
		}
		else {
			Log2.logError("CA is not available, certificate rejected");
			throw new CertificateException("CA is not available");
		}
    }

    @Override
    public final X509Certificate[] getAcceptedIssuers() {
    	if (delegate != null) {
    		// Returns the CA certificates the delegate trusts, or null when the CA failed to load.
    		return delegate.getAcceptedIssuers();
    	}
    	return null;
    }

	public static boolean isTrustedHost(String ssl_host) {
		// Uses the same membership test the constructor applies to pick the primary CA.
		return (ssl_host != null) && (ListUtils.indexOfString(trustedHosts, ssl_host) > -1);
	}
}
