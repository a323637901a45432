/*
 * Runnable that carries out one of two deferred follow-ups, chosen by kind, from a callback object
 * and one argument. Each does nothing once the callback's activity is no longer alive, so work
 * queued before the activity ended is dropped.
 */
package com.seldezo.ui;

import app.chat.SessionManager;
import app.core2.AppState;

public final class DeferredAction implements Runnable {
    public final Object first;
    public final int kind;
    public final Object second;

    public DeferredAction(Object first, Object second, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                FindChannelRequestCallback findChannelRequestCallback = (FindChannelRequestCallback) this.first;
                String query = (String) this.second;
                if (findChannelRequestCallback.activity.isAlive()) {
                    // The search text is cleared before the new search runs with the captured
                    // query.
                    FindChannelActivity.setSearchText(findChannelRequestCallback.activity, null);
                    findChannelRequestCallback.searchChannels(query);
                    return;
                }
                return;
            default:
                // Any kind other than 0 treats the pair as a sign-in callback and a session;
                // presence is cleared before the sent-alert toast is shown.
                SignInCallback signInCallback = (SignInCallback) this.first;
                SessionManager sessionManager = (SessionManager) this.second;
                if (signInCallback.activity.isAlive()) {
                    sessionManager.clearPresence();
                    signInCallback.activity.showToastText(AppState.getLanguageManager().lookupString("toast_alert_sent"));
                    return;
                }
                return;
        }
    }
}
