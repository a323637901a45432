/*
 * Adapts a DialogInterface.OnClickListener to a Kotlin no-argument function. Invoking it reports a
 * click of button which on the wrapped BaseDialog's dialog to the listener, and then returns Unit.
 */
package com.seldezo.ui;

import android.content.DialogInterface;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class DialogClickAction implements Function0<Unit> {
    public final BaseDialog target;
    public final DialogInterface.OnClickListener listener;
    public final int which;

    public DialogClickAction(BaseDialog dialog, DialogInterface.OnClickListener listener, int which) {
        this.target = dialog;
        this.listener = listener;
        this.which = which;
    }

    @Override
    public final Unit invoke() {
        listener.onClick(target.dialog, which);
        return Unit.INSTANCE;
    }
}
