/*
 * Runs as a settings Action and posts follow-up work to the UI runner. The kind given at
 * construction decides both the type the context must have and the runnable that is posted.
 */
package com.seldezo.ui;

import android.content.ContextWrapper;

import app.chat.UiRunnable2;
import app.core2.AppState;
import app.settings2.Action;

import java.util.Objects;

public final class ContextActionListener implements Action {
    public final int kind;

    public final ContextWrapper context;

    public ContextActionListener(ContextWrapper context, int kind) {
        this.kind = kind;
        this.context = context;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            // Kind 0 needs an AddPttButtonActivity and posts UiActionRunnable2 with 0. Any other
            // kind needs a Svc and posts UiRunnable2 with 2, so a mismatched context fails in the
            // cast.
            case 0:
                AddPttButtonActivity activity = (AddPttButtonActivity) this.context;
                Objects.requireNonNull(activity);
                AppState.getUiRunner().post(new UiActionRunnable2(activity, 0));
                break;
            default:
                Svc service = (Svc) this.context;
                Objects.requireNonNull(service);
                AppState.getUiRunner().post(new UiRunnable2(service, 2));
                break;
        }
    }
}
