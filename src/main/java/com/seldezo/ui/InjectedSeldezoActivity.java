/*
 * Activity base that injects dependencies through the generated component once, triggered by a
 * context-available listener registered in the constructor.
 */
package com.seldezo.ui;

public abstract class InjectedSeldezoActivity extends SeldezoActivity {
    private boolean injected;

    protected InjectedSeldezoActivity() {
        this.injected = false;
        addOnContextAvailableListener(new ContextAvailableListener2(this));
    }

    @Override
    protected final void injectDependencies() {
        // The flag stops repeated context callbacks from injecting a second time.
        if (!this.injected) {
            this.injected = true;
            ((MainActivityInjector) generatedComponent()).injectInto((MainActivity) this);
        }
    }
}
