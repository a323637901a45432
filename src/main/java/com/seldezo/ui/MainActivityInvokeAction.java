/*
 * A Kotlin zero-argument function that asks the current session client from AppState to refresh,
 * skipping this when there is no client, and returns Unit.
 */
package com.seldezo.ui;

import app.chat.SessionManager;
import app.core2.AppState;

public final class MainActivityInvokeAction implements kotlin.jvm.functions.Function0 {
    public final MainActivity activity;

    @Override
    public final Object invoke() {
        MainActivity activity = this.activity;
        int p = MainActivity.INVALID_INDEX;
        
        SessionManager client = AppState.getClient();
        if (client != null) {
            client.refresh();
        }
        return kotlin.Unit.INSTANCE;
    }

    public MainActivityInvokeAction(MainActivity activity) { this.activity = activity; }
}
