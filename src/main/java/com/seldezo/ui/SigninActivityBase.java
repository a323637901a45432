/*
 * Registers a context-available listener at construction and injects the SigninActivity's
 * dependencies from the generated component; the injected flag makes repeat calls do nothing.
 */
package com.seldezo.ui;

abstract class SigninActivityBase extends SeldezoActivity {
    private boolean injected = false;

    SigninActivityBase() {
        addOnContextAvailableListener(new ContextAvailableForwarder(this));
    }

    @Override
    protected final void injectDependencies() {
        if (!injected) {
            injected = true;
            ((SigninActivityInjector) generatedComponent()).inject((SigninActivity) this);
        }
    }
}
