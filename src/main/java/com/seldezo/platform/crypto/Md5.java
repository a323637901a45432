/*
 * Computes an MD5 digest with a native routine, over a whole array or a slice. On any failure it
 * logs the current stack trace and returns null instead of throwing.
 */
package com.seldezo.platform.crypto;

import app.chat.Log2;

import app.core2.DeviceInfo2;

public class Md5 {
	private native static byte[] nativeGet(byte[] value, int offset, int length);

	public static byte[] get(byte[] value) {
		try {
			// A null value throws here on value.length, and the catch turns that into a logged
			// null.
			return nativeGet(value, 0, value.length);
		} catch (Throwable e) {
			Log2.logError("failed to generate md5\n" + DeviceInfo2.getCurrentStackTrace());
			return null;
		}
	}

	public static byte[] get(byte[] value, int offset, int length) {
		try {
			return nativeGet(value, offset, length);
		} catch (Throwable e) {
			Log2.logError("failed to generate md5\n" + DeviceInfo2.getCurrentStackTrace());
			return null;
		}
	}
}
