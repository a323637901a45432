/*
 * Runnable that, when run, hides the progress indicator of the owning listener's activity and then
 * shows the localized invitation-service error text in that same activity.
 */
package com.seldezo.ui;

import app.core2.AppState;
import app.language.TextFormatter;

public final class InviteErrorRunnable
implements Runnable {
    public final AddUserListener owner;

    public InviteErrorRunnable(AddUserListener addUserListener) {
        this.owner = addUserListener;
    }

    @Override
    public final void run() {
        AddUserListener addUserListener = this.owner;
        addUserListener.activity.hideProgress();
        TextFormatter tf = AppState.getLanguageManager();
        String text = tf.getString("invite_friends_invitation_service_error");
        addUserListener.activity.showError(text);
    }
}
