/*
 * Stateless singleton function that maps a CharSequence to whether it is non-empty.
 */
package app.text.functions;

import androidx.arch.core.util.Function;

public final class NonEmptyPredicate implements Function {
    public static final NonEmptyPredicate INSTANCE = new NonEmptyPredicate();

    private NonEmptyPredicate() {
    }

    @Override
    public final Object apply(Object it) {
        CharSequence charSequence = (CharSequence) it;
        // Null input gives null rather than false; "" gives false and " " gives true, because the
        // length is checked without trimming.
        return charSequence != null ? Boolean.valueOf(charSequence.length() > 0) : null;
    }
}
