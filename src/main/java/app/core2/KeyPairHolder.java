/*
 * Generates a fresh RSA key pair on construction and exposes it through the Keyring interface, the
 * public half as the Key and the private half as the Credentials. If generation fails both halves
 * stay null, getKey and getCredentials return null, and isLocked returns false.
 */
package app.core2;

import com.seldezo.platform.crypto.Rsa;

import app.crypto.Credentials;
import app.crypto.Key;
import app.crypto.Keyring;

import androidx.annotation.Nullable;

public final class KeyPairHolder implements Keyring {
	@Nullable
	private PrivateKeyHolder decrypter;
	@Nullable
	private PublicKeyHolder signer;

	public KeyPairHolder() {
		super();

		Rsa rsa = new Rsa();

		if (rsa.generateKeyPair()) {
			signer = new PublicKeyHolder(rsa);
			decrypter = new PrivateKeyHolder(rsa);
		}
	}

	// True once both halves of the key pair are available
	@Override
	public final boolean isLocked() {
		return (this.signer != null) && (this.decrypter != null);
	}

	@Override
	public final Credentials getCredentials() {
		return this.decrypter;
	}

	@Override
	public final Key getKey() {
		return this.signer;
	}
}
