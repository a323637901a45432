package app.text.functions;

import androidx.arch.core.util.Function;

import kotlin.text.m_2;

public final class TrimFunction implements Function {
    public static final TrimFunction INSTANCE = new TrimFunction();

    private TrimFunction() {
    }

    @Override
    public final Object apply(Object it) {
        String str = (String) it;
        // Null input passes through as null instead of throwing.
        return str != null ? m_2.X(str).toString() : null;
    }
}
