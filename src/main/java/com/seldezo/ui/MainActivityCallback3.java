/*
 * Reacts to a change in the account sets but ignores both changed sets. On each change it runs the
 * optional callback, then clears the activity's busy state.
 */
package com.seldezo.ui;

import app.ui.AccountSetObserver;

import java.util.Objects;
import java.util.Set;

public final class MainActivityCallback3 implements AccountSetObserver {
    public final MainActivity activity;
    public final Runnable callback;

    @Override
    public final void onChanged(Set networks, Set contacts) {
        SeldezoActivityBase owner = this.activity;
        Runnable callback = this.callback;
        int defaultFlag = MainActivity.INVALID_INDEX;
        Objects.requireNonNull(owner);
        // A null callback is allowed; the busy state is cleared either way.
        if (callback != null) {
            callback.run();
        }
        owner.setBusy(false);
    }

    public MainActivityCallback3(MainActivity activity, Runnable callback) {
        super();
        this.activity = activity;
        this.callback = callback;
    }
}
