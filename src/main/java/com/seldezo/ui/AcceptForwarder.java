package com.seldezo.ui;

import functional.Consumer2;

public final class AcceptForwarder implements Consumer2 {
    public final HomeTabsPage owner;

    public AcceptForwarder(HomeTabsPage owner) {
        this.owner = owner;
    }

    /**
     * Ignores the value and refreshes the home tabs.
     */
    @Override
    public final void accept(Object value) {
        HomeTabsPage.updateTabs(owner);
    }
}
