package com.seldezo.ui;

/**
 * Activity base that registers a context-available listener when constructed and injects
 * dependencies into itself at most once.
 */
abstract class ComponentActivityBase extends SeldezoActivityBase {
    private boolean injected5 = false;

    ComponentActivityBase() {
        addOnContextAvailableListener(new OnContextListener(this));
    }

    @Override
    protected final void injectDependencies() {
        // The flag turns repeat calls into no-ops; the cast requires the concrete instance to be a
        // ProxyActivity.
        if (!this.injected5) {
            this.injected5 = true;
            ((ProxyActivityInjector) generatedComponent()).inject((ProxyActivity) this);
        }
    }
}
