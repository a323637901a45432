package com.seldezo.ui;

import android.content.ContextWrapper;

import app.core2.AppState;
import app.settings2.Action;

/**
 * Kind 0 expects a Svc and queues its task on the app-wide UI runner; other kinds expect a
 * SeldezoActivityBase and use its own runner.
 */
public final class DeferredActionCallback implements Action {
    public final int kind;
    public final ContextWrapper context;

    public DeferredActionCallback(ContextWrapper contextWrapper, int kind) {
        this.kind = kind;
        this.context = contextWrapper;
    }

    @Override // app.settings2.Action
    public final void run() {
        switch (this.kind) {
            case 0:
                Svc svc = (Svc) this.context;
                AppState.getUiRunner().post(new ActionRunnable3(svc, 2));
                return;
            default:
                SeldezoActivityBase seldezoActivityBase = (SeldezoActivityBase) this.context;
                seldezoActivityBase.uiHandler.post(new ActionRunnable3(seldezoActivityBase, 3));
                return;
        }
    }
}
