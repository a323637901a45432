/*
 * A single shared runnable that flushes the messaging manager from AppState when run, and does
 * nothing if AppState returns no manager.
 */
package com.seldezo.ui;

import app.core2.AppState;

import app.message.CallManager;

public final class SyncFlushTask implements Runnable {
    public static final SyncFlushTask instance = new SyncFlushTask();

    @Override
    public final void run() {
        CallManager messaging = AppState.getMessaging();
        if (messaging != null) {
            messaging.flush();
        }
    }

    /**
     * The constructor is private, so the static instance is the only one.
     */
    private SyncFlushTask() {}
}
