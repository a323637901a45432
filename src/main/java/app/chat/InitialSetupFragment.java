/*
 * Kotlin callback that, when invoked with an account set, reports the properties of an
 * UpsellTagProvider built over AppState.getLazyMessaging() to the stored sink through onResult and
 * returns Unit.
 */
package app.chat;

import analytics.UpsellTagProvider;
import app.analytics.core.PropertySink;
import app.core2.AppState;

import java.util.Set;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class InitialSetupFragment implements Function1 {
    public InitialSetupFragment(final PropertySink nw) {
        tracker = nw;
    }

    private final PropertySink tracker;

    @Override
    public final Object invoke(Object o) {
        final PropertySink tracker = this.tracker;
        @SuppressWarnings("unchecked")
        final Set<String> accounts = (Set<String>)o;
        tracker.onResult(new UpsellTagProvider(AppState.getLazyMessaging()).getProperties());
        return Unit.INSTANCE;
    }
}
