/*
 * Deferred check on a MainActivity panel. If the activity is still alive and the panel is not
 * showing, the panel's onBackPressed is called; otherwise nothing happens.
 */
package com.seldezo.ui;

public final class ResumeActionRunnable implements Runnable {
    public final MainActivity activity;
    public final ActivityPanel action;

    public ResumeActionRunnable(MainActivity mainActivity, ActivityPanel activityPanel) {
        this.activity = mainActivity;
        this.action = activityPanel;
    }

    @Override // java.lang.Runnable
    public final void run() {
        SeldezoActivityBase seldezoActivityBase = this.activity;
        ActivityPanel activityPanel = this.action;
        int i10 = MainActivity.INVALID_INDEX;
        if (seldezoActivityBase.isAlive() && !activityPanel.isShowing()) {
            activityPanel.onBackPressed();
        }
    }
}
