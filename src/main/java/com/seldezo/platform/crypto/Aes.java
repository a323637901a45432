/*
 * Wraps a native AES implementation whose state lives behind the nativeAes handle. The constructor
 * allocates that state, then callers generate or set a key, check isValid, and encrypt or decrypt
 * byte ranges. Every public method catches any Throwable and reports failure as false, null or
 * zero. Release frees the native state explicitly, and finalize frees it again at garbage
 * collection.
 */
package com.seldezo.platform.crypto;

import app.chat.Log2;

public class Aes {
	/**
	 * Handle to the native state, used only by the native methods and never read in Java.
	 */
	private long nativeAes;

	private native void nativeSetup();
	private native void nativeRelease();
	private native void nativeFinalize();
	private native boolean nativeGenerateKey();
	private native byte[] nativeGetKey();
	private native boolean nativeSetKey(byte[] aesValue);
	private native boolean nativeIsValid();
	private native byte[] nativeEncrypt(byte[] plainValue, int offset, int length, int protectionRing);
	private native byte[] nativeDecrypt(byte[] encryptedValue, int offset, int length);
	private native int nativeGetBlockSize();
	private static native boolean nativeConfig();

	static {
		// Runs once at class load. A failed or missing nativeConfig is only logged, so instances
		// can still be built, but their calls then return the failure values.
		try {
			if (!nativeConfig())
				Log2.logError("Failed to initialize aes class (config call failed)");
		} catch (Throwable ee) {
			Log2.logException("Failed to initialize aes class", ee);
		}
	}

	public Aes() {
		try {
			// A failed setup still yields an object, so callers should check isValid before use.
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

	public boolean generateKey() {
		try {
			return nativeGenerateKey();
		} catch (Throwable e) {
			return false;
		}
	}

	public byte[] getKey() {
		try {
			return nativeGetKey();
		} catch (Throwable e) {
			return null;
		}
	}

	public boolean setKey(byte[] aesKey) {
		try {
			return nativeSetKey(aesKey);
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

	/**
	 * protectionRing is passed unchanged to the native side, and a null result means the native
	 * call threw.
	 */
	public byte[] encrypt(byte[] plainValue, int offset, int length, int protectionRing) {
		try {
			return nativeEncrypt(plainValue, offset, length, protectionRing);
		} catch (Throwable e) {
			return null;
		}
	}

	public byte[] decrypt(byte[] encryptedValue, int offset, int length) {
		try {
			return nativeDecrypt(encryptedValue, offset, length);
		} catch (Throwable e) {
			return null;
		}
	}

	public int getBlockSize() {
		try {
			return nativeGetBlockSize();
		} catch (Throwable e) {
			return 0;
		}
	}
}
