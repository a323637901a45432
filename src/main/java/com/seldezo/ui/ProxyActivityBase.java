package com.seldezo.ui;

/**
 * Injection base of ProxyActivity: the context listener registered by ViewModelBaseActivity calls
 * injectDependencies, which fills ProxyActivity through its own entry point, once.
 */
abstract class ProxyActivityBase extends SeldezoActivityBase {
    private boolean injected = false;

    @Override
    protected final void injectDependencies() {
        if (!injected) {
            injected = true;
            ((ProxyActivityInjector) generatedComponent()).inject((ProxyActivity) this);
        }
    }
}
