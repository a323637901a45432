/*
 * `Action` that makes the given activity re-apply its screen orientation setting when run.
 */
package com.seldezo.ui;

import app.settings2.Action;

public final class SeldezoActivityCallback
implements Action
{
    public final SeldezoActivity activity;

    public SeldezoActivityCallback(SeldezoActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.applyOrientation();
    }
}
