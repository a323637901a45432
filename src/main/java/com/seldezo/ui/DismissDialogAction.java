/*
 * A Kotlin no-argument function that passes the wrapped dialog to BaseDialog.invokeShowCallbacks
 * when invoked and then returns Unit.
 */
package com.seldezo.ui;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class DismissDialogAction implements Function0<Unit> {
    public final BaseDialog target;

    public DismissDialogAction(BaseDialog zDialog) {
        this.target = zDialog;
    }

    @Override
    public final Unit invoke() {
        BaseDialog.invokeShowCallbacks(this.target);
        return Unit.INSTANCE;
    }
}
