/*
 * Kotlin one-argument function object that casts its argument to Member and passes it, with the
 * captured member, to the binder's bind, returning Unit.
 */
package app.resolve;

import kotlin.jvm.functions.Function1;
import kotlin.Unit;
import types.Member;

final class BindAction implements Function1 {
    final MemberBinder binder;
    final Member member;

    @Override
    public final Object invoke(Object p1) {
        // A non-Member argument throws ClassCastException before bind runs.
        Member descriptor = (Member) p1;
        this.binder.bind(this.member, descriptor);
        return Unit.INSTANCE;
    }

    BindAction(MemberBinder memberBinder, Member member) {
        this.binder = memberBinder;
        this.member = member;
    }
}
