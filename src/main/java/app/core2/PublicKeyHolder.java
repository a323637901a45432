/*
 * Key backed by an optional Rsa object, set in the constructor or restored by isAlgorithm. Without
 * one, sign returns null, verify returns false and getAlgorithm returns an empty string.
 */
package app.core2;

import androidx.annotation.NonNull;
import app.crypto.Key;

import com.seldezo.platform.crypto.Rsa;

public final class PublicKeyHolder implements Key
{
	public PublicKeyHolder()
	{
	}

	public PublicKeyHolder(Rsa rsa)
	{
		this.rsa = rsa;
	}

	@Override
	public final byte[] sign(byte[] data)
	{
		return rsa != null ?
			rsa.encryptWithPublicKey(data) : null;
	}

	@Override
	public final boolean verify(byte[] data, int offset, int length, String signature)
	{
		return rsa != null ?
			rsa.verify(data, offset, length, signature) : false;
	}

	@Override
	public final String getAlgorithm()
	{
		return rsa != null ?
			rsa.serializePublicKey() : "";
	}

	@Override
	public final boolean isAlgorithm(String data)
	{
		// Parses into a fresh Rsa so that a failed restore leaves any current key in place.
		Rsa rsa = new Rsa();
		boolean v = rsa.restorePublicKey(data);
		if (v)
		{
			this.rsa = rsa;
		}
		return v;
	}

	@Override
	public final boolean isValid()
	{
		return rsa != null;
	}

	@Override @NonNull
	public final String toString()
	{
		// Shows at most the first 16 characters of the serialized key, or an empty string when
		// there is no key.
		String s = getAlgorithm();
		return s.substring(0, Math.min(s.length(), 16));
	}

	private Rsa rsa;
}
