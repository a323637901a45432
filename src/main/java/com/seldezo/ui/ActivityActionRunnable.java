/*
 * Runs one of two deferred UI actions, chosen by the type code given to the constructor. Code 0
 * shows a toast, and any other code hands the two stored objects to CategoryFormatter.loadThenRun
 * as runnables.
 */
package com.seldezo.ui;

import app.profile.CategoryFormatter;

/**
 * The meaning of first and second depends on type: an activity and a message string for 0, and two
 * Runnable instances otherwise.
 */
public final class ActivityActionRunnable implements Runnable {
    public final int type;
    public final Object first;
    public final Object second;

    public ActivityActionRunnable(Object pObject, Object pMessage, int pType) {
        this.type = pType;
        this.first = pObject;
        this.second = pMessage;
    }

    @Override
    public final void run() {
        switch (this.type) {
            case 0: {
                SeldezoActivityBase activity = (QRCodeDisplayActivity) this.first;
                String message = (String) this.second;
                // If the originating screen is no longer alive, the toast goes to the main
                // activity instead; if that is null too, the message is dropped.
                if (activity.isAlive()) {
                    activity.showToastText(message);
                } else {
                    SeldezoActivityBase base = MainActivity.getInstance();
                    if (base != null) {
                        base.showToastText(message);
                    }
                }
                break;
            }
            default: {
                CategoryFormatter.loadThenRun((Runnable) this.first, (Runnable) this.second);
            }
        }
    }
}
