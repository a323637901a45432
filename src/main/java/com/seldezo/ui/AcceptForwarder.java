/*
 * RxJava consumer that discards each emitted value and has its HomeTabsPage owner refresh its
 * tabs.
 */
package com.seldezo.ui;

import io.reactivex.rxjava3.functions.Consumer;

public final class AcceptForwarder implements Consumer<Object> {
    public final HomeTabsPage owner;

    public AcceptForwarder(HomeTabsPage owner) {
        this.owner = owner;
    }

    @Override
    public final void accept(Object value) {
        owner.refreshTabs();
    }
}
