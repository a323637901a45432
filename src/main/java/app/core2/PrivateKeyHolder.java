/*
 * Holds an RSA private key behind the Credentials interface, set at construction or restored from
 * serialized text by matches, which replaces the held key only on success. getUsername serializes
 * the key, toText signs a buffer and digest decrypts one; without a key they return an empty
 * string or null.
 */
package app.core2;

import app.crypto.Credentials;

import com.seldezo.platform.crypto.Rsa;

public final class PrivateKeyHolder implements Credentials {
	private Rsa rsa;

	@Override
	public final String getUsername() {
		Rsa rsa = this.rsa;
		return rsa != null ? rsa.serializePrivateKey() : "";
	}

	@Override
	public final boolean matches(final String password) {
		Rsa rsa = new Rsa();
		if (rsa.restorePrivateKey(password)) {
			this.rsa = rsa;
			return true;
		}
		return false;
	}

	@Override
	public final String toText(final byte[] buffer) {
		Rsa rsa = this.rsa;
		return rsa != null ? rsa.sign(buffer) : "";
	}

	@Override
	public final byte[] digest(final byte[] buffer) {
		Rsa rsa = this.rsa;
		return rsa != null ? rsa.decryptWithPrivateKey(buffer) : null;
	}

	@Override
	public final boolean isValid() {
		return this.rsa != null;
	}

	public PrivateKeyHolder() {
		super();
	}

	public PrivateKeyHolder(Rsa rsa) {
		super();
		this.rsa = rsa;
	}
}
