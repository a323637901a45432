/*
 * Stateless singleton function that trims a String and passes null through unchanged.
 */
package app.text.functions;

import androidx.arch.core.util.Function;

import kotlin.text.StringsKt;

public final class TrimFunction implements Function {
    public static final TrimFunction INSTANCE = new TrimFunction();

    private TrimFunction() {
    }

    @Override
    public final Object apply(Object it) {
        String str = (String) it;
        // Kotlin's trim drops leading and trailing whitespace, so "  ab " becomes "ab"; any
        // non-String input fails the cast.
        return str != null ? StringsKt.trim((CharSequence) str).toString() : null;
    }
}
