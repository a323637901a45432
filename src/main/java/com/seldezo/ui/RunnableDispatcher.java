/*
 * Runnable whose kind picks the work: 0 initializes a HomeTabsPage, any other value finishes a
 * MainActivity, and the component must be of that type.
 */
package com.seldezo.ui;

final public class RunnableDispatcher implements Runnable {
    public final int kind;
    public final Object component;

    public RunnableDispatcher(Object component, int kind) {
        this.kind = kind;
        this.component = component;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                ((HomeTabsPage) this.component).initialize();
                break;
            default:
                ((MainActivity) this.component).finish();
                break;
        }
    }
}
