package com.seldezo.ui;

/**
 * The target must be a BaseDialog. invoke runs its show callbacks and returns fa.o0.a.
 */
public final class DelegatingInvoker implements ua.a_2 {
    public DelegatingInvoker(Object target) { this.target = target; }
    @Override
    public final Object invoke() {
        BaseDialog.invokeShowCallbacks((BaseDialog)target);
        return fa.o0.a;
    }
    public final Object target;
}
