/*
 * Adds one-time dependency injection to the activity, started by a context-available listener that
 * is registered while the activity is being constructed.
 */
package com.seldezo.ui.dispatch;

import com.seldezo.ui.SeldezoActivity;

public abstract class Hilt_DispatchCallHistoryActivity extends SeldezoActivity {
    private boolean injected = false;

    Hilt_DispatchCallHistoryActivity() {
        addOnContextAvailableListener(new ActivityContextListener(this));
    }

    @Override
    protected final void injectDependencies() {
        // The flag is set before inject runs, so repeated context callbacks are ignored and only
        // the first one reaches the component.
        if (!injected) {
            injected = true;
            ((DispatchCallHistoryComponent) generatedComponent()).inject((DispatchCallHistoryActivity) this);
        }
    }
}
