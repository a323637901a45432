/*
 * Wraps a native RSA key pair held behind the nativeRsa handle. generateKeyPair creates a key
 * pair, or the restore methods load one from PEM text, and the serialize methods export it back as
 * text. Encryption uses the public key and decryption the private key, while sign and verify
 * exchange the signature as a string. Every call catches any Throwable and returns null or false,
 * so callers must check each result. Release frees the native state, and finalize frees it again
 * at garbage collection.
 */
package com.seldezo.platform.crypto;

import app.chat.AppServices;
import app.chat.Log2;

public class Rsa {
	private long nativeRsa;

	private native void nativeSetup();
	private native void nativeRelease();
	private native void nativeFinalize();
	private native boolean nativeGenerateKeyPair(int keySize);
	private native boolean nativeIsValid();
	private native byte[] nativeEncryptWithPublicKey(byte[] plainText);
	private native byte[] nativeDecryptWithPrivateKey(byte[] encryptedText);
	private native String nativeSerializePublicKey();
	private native boolean nativeRestorePublicKey(String pemText);
	private native String nativeSerializePrivateKey();
	private native boolean nativeRestorePrivateKey(String pemText);
	private native String nativeSign(byte[] text);
	/**
	 * Verify checks a slice given by offset and length, while sign always takes the whole array.
	 */
	private native boolean nativeVerify(byte[] text, int offset, int length, String signature);
	private static native boolean nativeConfig();

	static {
		// Runs once at class load, and a failure is only logged, so later native calls return
		// their failure values.
		try {
			if (!nativeConfig())
				Log2.logError("Failed to initialize rsa class (config call failed)");
		} catch (Throwable ee) {
			Log2.logException("Failed to initialize rsa class", ee);
		}
	}

	public Rsa() {
		try {
			nativeSetup();
		} catch (Throwable e) {
		}
	}

	public void Release() {
		try {
			nativeRelease();
		} catch (Throwable e) {
		}
	}

	@Override
	public void finalize() {
		try {
			nativeFinalize();
		} catch (Throwable e) {
		}
	}

	public boolean generateKeyPair() {
		try {
			// The key size is read from the app proxy on each call, and any exception from that
			// lookup also yields false.
			return nativeGenerateKeyPair(AppServices.getProxy().getRsaKeySize());
		} catch (Throwable e) {
			return false;
		}
	}

	public boolean isValid() {
		try {
			return nativeIsValid();
		} catch (Throwable e) {
			return false;
		}
	}

	public byte[] encryptWithPublicKey(byte[] plainText) {
		try {
			return nativeEncryptWithPublicKey(plainText);
		} catch (Throwable e) {
			return null;
		}
	}

	public byte[] decryptWithPrivateKey(byte[] encryptedText) {
		try {
			return nativeDecryptWithPrivateKey(encryptedText);
		} catch (Throwable e) {
			return null;
		}
	}

	public String serializePublicKey() {
		try {
			return nativeSerializePublicKey();
		} catch (Throwable e) {
			return null;
		}
	}

	public boolean restorePublicKey(String pemText) {
		try {
			return nativeRestorePublicKey(pemText);
		} catch (Throwable e) {
			return false;
		}
	}

	public String serializePrivateKey() {
		try {
			return nativeSerializePrivateKey();
		} catch (Throwable e) {
			return null;
		}
	}

	public boolean restorePrivateKey(String pemText) {
		try {
			return nativeRestorePrivateKey(pemText);
		} catch (Throwable e) {
			return false;
		}
	}

	public String sign(byte[] text) {
		try {
			return nativeSign(text);
		} catch (Throwable e) {
			return null;
		}
	}

	public boolean verify(byte[] text, int offset, int length, String signature) {
		try {
			return nativeVerify(text, offset, length, signature);
		} catch (Throwable e) {
			return false;
		}
	}
}
