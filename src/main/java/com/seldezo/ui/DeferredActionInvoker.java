package com.seldezo.ui;

import android.content.ContextWrapper;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class DeferredActionInvoker implements Function0 {
    public final ContextWrapper context;
    public final int kind;

    public DeferredActionInvoker(ContextWrapper contextWrapper, int kind) {
        this.kind = kind;
        this.context = contextWrapper;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        // Kind 0 needs a ChangePasswordActivity context and only posts work to its UI handler. Any
        // other kind needs a SeldezoBaseApplication. Both return Unit.
        switch (this.kind) {
            case 0:
                ChangePasswordActivity changePasswordActivity = (ChangePasswordActivity) this.context;
                changePasswordActivity.uiHandler.post(new ActionRunnable5(changePasswordActivity, 1));
                return Unit.INSTANCE;
            default:
                SeldezoBaseApplication.runDeferredTask((SeldezoBaseApplication) this.context);
                return Unit.INSTANCE;
        }
    }
}
