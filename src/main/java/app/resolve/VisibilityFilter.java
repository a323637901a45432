/*
 * Kotlin predicate that accepts a Member only if its visibility is not hidden and it is visible
 * from the captured scope.
 */
package app.resolve;

import kotlin.jvm.functions.Function1;
import types.Member;
import types.Scope;
import types.Visibility;

final class VisibilityFilter implements Function1 {
    final Scope scope;

    @Override
    public final Object invoke(Object p1) {
        Member entry = (Member) p1;
        // Hidden members skip the scope check entirely.
        return (Visibility.isHidden(entry.getVisibility()) || !Visibility.isVisibleFrom(entry, this.scope)) ? false : true;
    }

    VisibilityFilter(Scope scope) {
        this.scope = scope;
    }
}
