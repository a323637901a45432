package com.zenvovo.imda.sdk.utils.secure;

import android.os.Parcel;
import android.os.Parcelable;

import utils.CharArrays;

/**
 * <p>
 * A {@link CharSequence} that keeps its characters in a private char array instead of a
 * {@link String}. The array is wiped when the object is finalized or reclaimed by the
 * garbage collector.
 * </p>
 */
public final class SecureString implements CharSequence, Parcelable {
    private char[] chars;
    private SecureReference reference;

    /**
     * Creates an empty {@link SecureString}.
     */
    public SecureString() {
        allocate(0);
    }

    /**
     * Allocates the character buffer and registers it for wiping.
     * @param sz the number of characters to allocate
     */
    private void allocate(int sz) {
        chars = new char[sz];
        // Assign chars before creating the reference, because the SecureReference constructor
        // reads getChars() and keeps that same array to wipe later.
        reference = new SecureReference(this);
        // Wipes the buffers of strings already reclaimed.
        SecureStringCleaner.getInstance().scheduleCleanup();
    }

    /**
     * Create a {@link SecureString} instance for a given char sequence,
     * copying the contents to a new safe buffer.
     * @param csq the source char sequence
     */
    public SecureString(CharSequence csq) {
        if (csq == null) {
            // Treat the null string case as the empty string.
            allocate(0);
            return;
        }
        allocate(csq.length());
        for (int i = 0; i < csq.length(); i++) {
            chars[i] = csq.charAt(i);
        }
    }

    /**
     * Copies the characters, so the caller's array is left as it was. A null array throws
     * NullPointerException at chars.length.
     */
    public SecureString(char[] chars) {
        allocate(chars.length);
        for (int i = 0; i < chars.length; i++) {
            this.chars[i] = chars[i];
        }
    }

    /**
     * Used for reconstructing the object
     * @param in a parcel to make a secure string from
     */
    SecureString(Parcel in) {
        // The length is read before the characters, the same order writeToParcel writes them, so
        // the buffer has the written size.
        int sz = in.readInt();
        allocate(sz);
        in.readCharArray(chars);
    }

    /**
     * Returns the live buffer, not a copy. SecureReference holds this array so it can wipe the
     * same characters.
     */
    char[] getChars() {
        return chars;
    }

    /**
     * The returned String is an ordinary immutable copy, and nothing here wipes it.
     */
    public String asString() {
        return new String(chars);
    }

    @Override
    public int length() {
        return chars.length;
    }

    @Override
    public char charAt(int index) {
        if (index < 0 || index >= chars.length) {
            throw new IllegalArgumentException();
        }

        return chars[index];
    }

    /**
     * Returns the characters from {@code start}, inclusive, to {@code end}, exclusive.
     */
    @Override
    public CharSequence subSequence(int start, int end) {
        // The end bound is exclusive. For "abcde", (1, 3) gives "bc", length 2. On an empty string
        // only (0, 0) is in range, and it gives an empty string.
        boolean startOutOfRange = start < 0 || start > chars.length;
        boolean endOutOfRange = end < 0 || end > chars.length;

        if (startOutOfRange || endOutOfRange || start > end) {
            throw new IllegalArgumentException();
        }

        char[] subChars = new char[end - start];
        for (int i = start, j = 0; i < end; i++, j++) {
            subChars[j] = chars[i];
        }

        SecureString subString = new SecureString(subChars);

        // The new SecureString has already copied subChars, so the temporary array is wiped before
        // returning.
        CharArrays.clear(subChars);
        return subString;
    }

    @Override
    public boolean equals(Object o) {
        // An exact class check, so other CharSequence types with the same characters are never
        // equal.
        if (o == null || o.getClass() != SecureString.class) {
            return false;
        }

        SecureString str = (SecureString)o;
        if (this.chars.length != str.chars.length) {
            return false;
        }

        for (int i = 0; i < this.chars.length; i++) {
            if (this.chars[i] != str.chars[i])
                return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Built from the characters so that equal strings hash the same. For "ab": 1 + 17 + 97 =
        // 115, then 115 + 1955 + 98 = 2168. Overflow wraps silently.
        int h = 1;
        int len = chars.length;
        for (int i = 0; i < len; i++)
           h += h * 17 + chars[i];
        return h;
    }

    @Override
    public String toString() {
        // Fixed text, so logging or concatenation never exposes the characters.
        return "*SecureString*";
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        if (reference != null) {
            // Wipes the buffer shared with the reference and removes the reference from the static
            // set.
            reference.release();
        }
    }

    //region Parcelable implementation
    public static final Creator<SecureString> CREATOR = new Creator<SecureString>() {
        @Override
        public SecureString createFromParcel(Parcel in) {
            return new SecureString(in);
        }

        @Override
        public SecureString[] newArray(int size) {
            return new SecureString[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(chars.length);
        dest.writeCharArray(chars);
    }
    //endregion
}
