/*
 * Status listener for a contact. Any enabled-state change, whatever its success value, shows a
 * failure toast for host unless an activity transition is active; mode changes go to
 * ScreenFlags.notifyValue.
 */
package com.seldezo.ui;

import app.chat.ScreenFlags;
import app.chat.StatusListener;
import app.contacts.model.Contact;

final class NetworkStateListener implements StatusListener {
    final Contact host;

    @Override
    public final void onEnabledChanged(boolean success) {
        if (ActivityTransitionTracker.getInstance().isActive()) return;
        MainActivity.showFailedToast(host, false);
    }

    @Override
    public final void onModeChanged(int working) {
        ScreenFlags.notifyValue(this, working);
    }

    NetworkStateListener(Contact host) {
        this.host = host;
    }
}
