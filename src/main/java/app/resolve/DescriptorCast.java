/*
 * Kotlin function object that returns its argument cast to Member.
 */
package app.resolve;

import kotlin.jvm.functions.Function1;
import types.Member;

final class DescriptorCast implements Function1 {
    @Override
    public final Object invoke(Object p1) {
        return (Member) p1;
    }
}
