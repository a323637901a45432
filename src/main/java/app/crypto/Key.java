package app.crypto;

import annotations.NonNull2;

/**
 * toString is redeclared NonNull2, so implementations must not return null.
 */
public interface Key {
    boolean isValid();

    byte[] sign(byte[] data);

    boolean verify(byte[] data, int offset, int length, String value);

    String getAlgorithm();

    boolean isAlgorithm(String algorithm);

    @Override
    @NonNull2
    String toString();
}
