/*
 * A BaseDialog built with a null argument whose onDismissed runs the stored callback, if one was
 * given.
 */
package com.seldezo.ui;

import kotlin.jvm.functions.Function0;

final class CallbackDialog extends BaseDialog {
    final Function0 action;

    CallbackDialog(final Function0 action) {
        super(null);
        this.action = action;
    }

    @Override
    public final void onDismissed() {
        if (action != null) {
            action.invoke();
        }
    }
}
