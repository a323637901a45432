/*
 * A base activity that injects its dependencies once, through the generated
 * SeldezoActivityInjector component.
 */
package com.seldezo.ui;

import com.seldezo.ui.viewmodel.AdvancedViewModelActivity;

abstract class ViewModelBaseActivity extends AdvancedViewModelActivity {

    private boolean injected = false;

    ViewModelBaseActivity() {
        addOnContextAvailableListener(new ContextAvailableForwarder2(this));
    }

    @Override
    protected void injectDependencies() {
        // The flag turns repeated calls into no-ops, so injection runs at most once per instance.
        if (injected) {
            return;
        }
        injected = true;
        SeldezoActivityInjector component =
            ((SeldezoActivityInjector)generatedComponent());
        // The cast requires concrete subclasses to also be SeldezoActivityBase.
        component.inject((SeldezoActivityBase) this);
    }
}
