package com.seldezo.ui;

import io.reactivex.rxjava3.functions.Consumer;

/**
 * A home-tabs stream value; kind 0 refreshes the recents tab counter.
 */
final class PageUpdateConsumer implements Consumer<Object> {

    private final HomeTabsPage page;
    private final int kind;

    PageUpdateConsumer(HomeTabsPage page, int kind) {
        this.page = page;
        this.kind = kind;
    }

    @Override
    public void accept(Object value) {
        if (kind == 0) {
            HomeTabsPage.updateRecentsCounter(page);
        }
    }
}
