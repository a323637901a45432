/*
 * Completes an alert send on the alert screen by clearing the in-progress mark. If the screen is
 * still alive, it then hides progress, shows a localized confirmation toast with the target's name
 * styled at %name%, and closes the screen.
 */
package com.seldezo.ui;

import com.ibnux.banten.R;

import java.text.NumberFormat;

import app.core2.AppState;
import app.language.TextFormatter;

public final class SendAlertTask implements Runnable {
    public final SendAlertActivityState state;
    public final int type;
    public final int count;
    public final boolean dispatch;

    public SendAlertTask(SendAlertActivityState sendAlertActivityState, int type, int count, boolean dispatch) {
        this.state = sendAlertActivityState;
        this.type = type;
        this.count = count;
        this.dispatch = dispatch;
    }

    @Override
    public final void run() {
        SendAlertActivityState state = this.state;
        int type = this.type;
        int count = this.count;
        boolean dispatch = this.dispatch;

        // Cleared before the liveness check, so the mark is reset even when the screen is already
        // gone.
        SendAlertActivity.clearSendInProgress(state.activity);
        if (!state.activity.isAlive()) {
            return;
        }
        state.activity.hideProgress();
        TextFormatter languageManager = AppState.getLanguageManager();
        String toastText = null;
        // Types 1 and 3 share one message pair with dispatch or channel wording; type 4 uses the
        // adhoc pair. Any other type shows no toast but still finishes the screen.
        if (type == 1 || type == 3) {
            // For example, count 1200 with dispatch false gives the channel "many" text, with
            // %count% replaced by 1,200 in an English locale; a count of 1 or less uses the "one"
            // text.
            if (count > 1) {
                toastText = languageManager.lookupString(dispatch ? "toast_dispatch_alert_sent_many" : "toast_channel_alert_sent_many");
                toastText = toastText.replace("%count%", NumberFormat.getInstance().format(count));
            } else {
                toastText = languageManager.lookupString(dispatch ? "toast_dispatch_alert_sent_one" : "toast_channel_alert_sent_one");
            }
        } else if (type == 4) {
            if (count > 1) {
                toastText = languageManager.lookupString("toast_adhoc_alert_sent_many").replace("%count%", NumberFormat.getInstance().format(count));
            } else {
                toastText = languageManager.lookupString("toast_adhoc_alert_sent_one");
            }
        }
        if (toastText != null) {
            SendAlertActivity activity = state.activity;

            Svc.showToast(
                    AdapterUtils.createPlaceholderSpan(activity, toastText, "%name%", ContactTileBinder.getDisplayNameOrEmpty(SendAlertActivity.getTarget(state.activity)),
                            state.activity.isNightMode()
                                    ? R.style.TextStyle_White_Link
                                    : R.style.TextStyle_Black_Link),
                    null);
        }
        state.activity.finish();
    }
}
