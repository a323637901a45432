package com.seldezo.client.dynamiclinks;

import com.seldezo.ui.SeldezoActivity;

/**
 * Injection base of DynamicLinkActivity, in the form of the other Hilt_ activities: the activity
 * component fills its members once a context is attached.
 */
public abstract class Hilt_DynamicLinkActivity extends SeldezoActivity {
    private boolean injected = false;

    Hilt_DynamicLinkActivity() {
        super();
        // Injection is deferred until a context exists.
        addOnContextAvailableListener(context -> injectDependencies());
    }

    @Override
    protected final void injectDependencies() {
        // The flag keeps injection to once even if the context callback fires again.
        if (!injected) {
            injected = true;
            ((DynamicLinkInjector) generatedComponent()).injectDynamicLink((DynamicLinkActivity) this);
        }
    }
}
