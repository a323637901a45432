package com.zenvovo.imda.sdk.utils.secure;

import java.lang.ref.PhantomReference;
import java.util.HashSet;

import utils.CharArrays;

/**
 * Phantom reference to a {@link SecureString} that holds on to its character array,
 * so the characters can be wiped once the string is reclaimed by the garbage collector.
 * <p>
 *     Live references are kept in a static set so that they stay reachable until released.
 * </p>
 */
final class SecureReference extends PhantomReference<SecureString> {
    /**
     * Holds each reference strongly, because a reference object that is itself collected is never
     * enqueued and its array would not be wiped.
     */
    private static HashSet<SecureReference> references = new HashSet<>();

    private char[] chars;

    SecureReference(SecureString referent) {
        super(referent, SecureStringCleaner.getInstance().getQueue());
        // Shares the string's array, so the characters can still be wiped after the string is
        // gone.
        this.chars = referent.getChars();
        synchronized (SecureReference.class) {
            SecureReference.references.add(this);
        }
    }

    void release() {
        synchronized (SecureReference.class) {
            references.remove(this);
        }
        CharArrays.clear(chars);
        chars = null;
    }
}
