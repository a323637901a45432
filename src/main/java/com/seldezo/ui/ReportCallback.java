/*
 * Receives the outcome of an abuse report sent through the session manager: an error string goes
 * to ReportActivity.logReportFailure, and success posts a DispatchRunnable6 for the activity onto
 * its UI thread.
 */
package com.seldezo.ui;

import app.chat.AbuseReporter;
import app.chat.SessionManager;

final class ReportCallback extends AbuseReporter {
    final ReportActivity activity;

    ReportCallback(ReportActivity reportActivity, SessionManager sessionManager) {
        super(sessionManager);
        this.activity = reportActivity;
    }

    @Override
    public final void onError(String error) {
        ReportActivity.logReportFailure(this.activity, error);
    }

    @Override
    public final void onSuccess() {
        this.activity.runOnUiThread(new DispatchRunnable6(this.activity, 1));
    }
}
