package com.seldezo.ui;

import android.content.Intent;

public final class ActionInvoker implements kotlin.jvm.functions.Function0 {
    public final int kind;
    public final Object target;

    /**
     * Kind 0 handles the intent and returns kotlin.Unit.INSTANCE. Any other kind returns a session manager
     * created from the application target.
     */
    @Override
    public final Object invoke() {
        switch (kind) {
            case 0:
                {
                    PttButtonReceiver.handlePttIntent((Intent) target);
                    return kotlin.Unit.INSTANCE;
                }
            default:
                return SeldezoBaseApplication.createSessionManager((SeldezoBaseApplication) target);
        }
    }

    public ActionInvoker(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }
}
