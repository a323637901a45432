/*
 * Runnable that calls one of two SessionManager statics depending on kind, so one class can be
 * posted for both.
 */
package app.chat;

import app.ui.LoginMode;

public final class DispatchRunnable5 implements Runnable {
    public final int kind;
    public final SessionManager service;
    public final Object payload;

    public DispatchRunnable5(SessionManager service, Object payload, int kind) {
        this.kind = kind;
        this.service = service;
        this.payload = payload;
    }

    @Override
    public final void run() {
        // Kind 0 expects a String payload for markReady, and any other kind expects a LoginMode. A
        // payload of the wrong type fails with ClassCastException when run.
        switch (this.kind) {
            case 0:
                SessionManager.markReady(this.service, (String) this.payload);
                return;
            default:
                SessionManager.applyAccountEvent(this.service, (LoginMode) this.payload);
                return;
        }
    }
}
