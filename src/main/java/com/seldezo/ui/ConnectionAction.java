/*
 * When run, posts a ViewRunnable built with code 0 and the talk actions menu onto the given
 * scheduler, so the menu work is deferred to that scheduler instead of running inline.
 */
package com.seldezo.ui;

import app.core.Scheduler;
import app.settings2.Action;

import java.util.Objects;

public final class ConnectionAction implements Action {
    public final TalkActionsMenu presenter;
    public final Scheduler executor;

    @Override
    public final void run() {
        TalkActionsMenu menu = this.presenter;
        Scheduler scheduler = this.executor;
        Objects.requireNonNull(menu);
        scheduler.post(new ViewRunnable(0, menu));
    }

    public ConnectionAction(TalkActionsMenu presenter, Scheduler executor) {
        super();
        this.presenter = presenter;
        this.executor = executor;
    }
}
