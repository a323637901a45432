/*
 * Stateless singleton function that reports whether a CharSequence has at least one character, as
 * a Boolean.
 */
package app.filter;

import androidx.arch.core.util.Function;

public final class NonEmptyPredicate implements Function {
    @Override
    public final Object apply(Object o) {
        CharSequence input = (CharSequence) o;
        // Null input gives null rather than false.
        return input != null ? Boolean.valueOf(input.length() > 0) : null;
    }

    public static final NonEmptyPredicate INSTANCE = new NonEmptyPredicate();

    private NonEmptyPredicate() {
    }
}
