package app.crypto;

import androidx.annotation.NonNull;

/**
 * toString is redeclared NonNull, so implementations must not return null.
 */
public interface Key {
    boolean isValid();

    byte[] sign(byte[] data);

    boolean verify(byte[] data, int offset, int length, String value);

    String getAlgorithm();

    boolean isAlgorithm(String algorithm);

    @Override
    @NonNull
    String toString();
}
