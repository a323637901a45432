package com.seldezo.ui;

import io.reactivex.rxjava3.functions.Consumer;

/**
 * A plug-in state change: the recents tab counter, which flags plug-in alerts, is refreshed.
 */
final class PlugInStateConsumer implements Consumer<Object> {

    private final HomeTabsPage page;

    PlugInStateConsumer(HomeTabsPage page) {
        this.page = page;
    }

    @Override
    public void accept(Object state) {
        HomeTabsPage.updateRecentsCounter(page);
    }
}
