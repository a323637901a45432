/*
 * RxJava consumer that ignores the emitted value: actionType 0 refreshes a HomeTabsPage's recents,
 * and any other value refreshes a MainActivity's unread messages.
 */
package com.seldezo.ui;

import io.reactivex.rxjava3.functions.Consumer;

public final class AcceptDispatcher implements Consumer<Object> {
    public final int actionType;
    public final Object target;

    public AcceptDispatcher(Object target, int actionType) {
        this.actionType = actionType;
        this.target = target;
    }

    @Override
    public final void accept(Object value) {
        // target must match the branch's cast, or a ClassCastException is thrown.
        switch (actionType) {
            case 0: HomeTabsPage.refreshRecents((HomeTabsPage) target); break;
            default: ((MainActivity) target).refreshUnreadMessages(); break;
        }
    }
}
