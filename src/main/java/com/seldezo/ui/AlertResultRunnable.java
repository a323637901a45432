/*
 * Applies the outcome of an alert send to a SendAlertActivity. It always clears the in-progress
 * flag. When the activity is still alive, it also hides progress, re-enables the root view, shows
 * a toast chosen from the result code and flags, and may finish the activity. Codes 1, 3 and 4
 * give a sent message when dispatch is set and a failure message otherwise. Code 0 gives a failure
 * naming the user, and any other code shows nothing.
 */
package com.seldezo.ui;

import com.ibnux.banten.R;

import app.core2.AppState;
import app.language.TextFormatter;

public final class AlertResultRunnable implements Runnable {
    public final SendAlertActivityState owner;

    public final int result;

    public final boolean dispatch;

    public final boolean finishAfter;

    public AlertResultRunnable(SendAlertActivityState owner, int result, boolean dispatch, boolean finishAfter) {
        this.owner = owner;
        this.result = result;
        this.dispatch = dispatch;
        this.finishAfter = finishAfter;
    }

    @Override
    public final void run() {
        SendAlertActivityState owner = this.owner;
        int result = this.result;
        boolean dispatch = this.dispatch;
        boolean finishAfter = this.finishAfter;
        // This flag is cleared even when the activity is no longer alive; the rest of the work
        // needs a live activity.
        SendAlertActivity.clearSendInProgress(owner.activity);
        if (owner.activity.isAlive()) {
            owner.activity.hideProgress();
            SendAlertActivity.getRootView(owner.activity).setEnabled(true);
            TextFormatter strings = AppState.getLanguageManager();
            // This is the default token that the target's display name replaces in the toast text;
            // the code 0 branch switches it to %user%.
            String placeholder = "%name%";
            String message;
            if (result != 1 && result != 3 && result != 4) {
                if (result == 0) {
                    message = AppState.getLanguageManager().lookupString("toast_call_alert_failed");
                    placeholder = "%user%";
                } else {
                    message = null;
                    placeholder = null;
                }
                // Failures and unknown codes must not close the screen, so finishAfter is forced
                // false here.
                finishAfter = false;
            } else if (dispatch) {
                // finishAfter picks between the dispatch and channel message keys, and below it
                // also decides whether the activity finishes.
                message = strings.lookupString(finishAfter ? "toast_dispatch_alert_sent_none" : "toast_channel_alert_sent_none");
            } else {
                // For example, result 4 without dispatch gives the ad hoc failure text and leaves
                // the activity open; results 1 and 3 give the channel failure text.
                message = AppState.getLanguageManager().lookupString(result == 4 ? "toast_adhoc_alert_failed" : "toast_channel_alert_failed");
                finishAfter = false;
            }
            if (message != null) {
                // The link style is white in night mode and black otherwise.
                int linkStyle = R.style.TextStyle_White_Link;
                // When the activity is about to finish, the toast goes through Svc instead of the
                // activity that is closing.
                if (finishAfter) {
                    SendAlertActivity activity = owner.activity;
                    Svc.showToast(AdapterUtils.createPlaceholderSpan(activity, message, placeholder,
                            ContactTileBinder.getDisplayNameOrEmpty(SendAlertActivity.getTarget(activity)),
                            !owner.activity.isNightMode() ? R.style.TextStyle_Black_Link : linkStyle), null);
                } else {
                    SendAlertActivity activity = owner.activity;
                    activity.showToastText(AdapterUtils.createPlaceholderSpan(activity, message, placeholder,
                            ContactTileBinder.getDisplayNameOrEmpty(SendAlertActivity.getTarget(activity)),
                            !owner.activity.isNightMode() ? R.style.TextStyle_Black_Link : linkStyle));
                }
            }
            if (finishAfter) {
                owner.activity.finish();
            }
        }
    }
}
