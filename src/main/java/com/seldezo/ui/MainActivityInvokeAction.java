package com.seldezo.ui;

import app.chat.SessionManager;
import app.core2.AppState;

public final class MainActivityInvokeAction implements ua.a_2 {
    public final MainActivity activity;

    @Override
    public final Object invoke() {
        MainActivity activity = this.activity;
        int p = MainActivity.INVALID_INDEX;
        
        // Refreshes the client when one exists; the same result is returned either way.
        SessionManager client = AppState.getClient();
        if (client != null) {
            client.refresh();
        }
        return fa.o0.a;
    }

    public MainActivityInvokeAction(MainActivity activity) { this.activity = activity; }
}
