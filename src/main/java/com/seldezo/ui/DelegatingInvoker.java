package com.seldezo.ui;

/**
 * The target must be a BaseDialog. invoke runs its show callbacks and returns kotlin.Unit.INSTANCE.
 */
public final class DelegatingInvoker implements kotlin.jvm.functions.Function0 {
    public DelegatingInvoker(Object target) { this.target = target; }
    @Override
    public final Object invoke() {
        BaseDialog.invokeShowCallbacks((BaseDialog)target);
        return kotlin.Unit.INSTANCE;
    }
    public final Object target;
}
