/*
 * Maps foreground and background notifications onto the application's post method, passing a new
 * runnable object for each transition instead of acting directly.
 */
package com.seldezo.ui;

final class AppLifecycleCallbacks {
    final SeldezoBaseApplication application;

    AppLifecycleCallbacks(SeldezoBaseApplication seldezoBaseApplication) {
        this.application = seldezoBaseApplication;
    }

    public final void onForeground() {
        this.application.post(new ViewRunnable(1, this));
    }

    public final void onBackground() {
        this.application.post(new ActionRunnable5(this, 0));
    }
}
