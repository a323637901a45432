package com.seldezo.ui;

import android.content.Intent;

public final class ActionInvoker implements ua.a_2 {
    public final int kind;
    public final Object target;

    /**
     * Kind 0 handles the intent and returns fa.o0.a. Any other kind returns a session manager
     * created from the application target.
     */
    @Override
    public final Object invoke() {
        switch (kind) {
            case 0:
                {
                    PttButtonReceiver.handleIntent((Intent) target);
                    return fa.o0.a;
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
