/*
 * Runs one of four UI refreshes on an untyped target, chosen by kind, so one Runnable class can be
 * posted for several screens. Kind 0 shows invite progress, 1 refreshes a profile screen's title,
 * buttons and status, 2 registers media buttons, and any other value recreates an activity for a
 * theme change.
 */
package com.seldezo.ui;

public final class ActionRunnable implements Runnable {
    public final int kind;
    public final Object target;

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                AddUserActivity.showInvitingProgress(((AddUserListener)target).activity);
                break;
            case 1: {
                ProfileActivity activity = ((ProfileActivity.Listener)target).getActivity();
                ProfileActivity.refreshTitle(activity);
                ProfileActivity.refreshButtons(activity);
                ProfileActivity.refreshStatus(activity);
                break;
            }
            case 2:
                Svc.registerMediaButtons((Svc)target);
                break;
            default:
                SeldezoActivityBase.recreateOnThemeChange((SeldezoActivityBase)target);
        }
    }

    public ActionRunnable(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }
}
