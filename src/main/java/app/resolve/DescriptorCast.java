package app.resolve;

import lang.functions.Function1;
import types.Member;

final class DescriptorCast implements Function1 {
    @Override
    public final Object invoke(Object p1) {
        // Fails with ClassCastException unless the argument is a Member or null.
        return (Member) p1;
    }
}
