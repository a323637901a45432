package com.seldezo.ui;

import app.chat.StatusListener;
import app.core2.AppState;

/**
 * Status callbacks of one alert send. Neither result is handled inside the callback: the
 * enabled result is posted to the application with zero delay, the mode result to the UI runner.
 */
final class SendAlertActivityState implements StatusListener {
    final SendAlertActivity activity;
    final int kind;
    final boolean dispatch;

    SendAlertActivityState(SendAlertActivity activity, int kind, boolean dispatch) {
        this.activity = activity;
        this.kind = kind;
        this.dispatch = dispatch;
    }

    @Override
    public final void onEnabledChanged(boolean enabled) {
        SeldezoBaseApplication.getInstance().postDelayed(new AlertResultRunnable(this, kind, enabled, dispatch), 0);
    }

    @Override
    public final void onModeChanged(int mode) {
        AppState.getUiRunner().post(new SendAlertTask(this, kind, mode, dispatch));
    }
}
