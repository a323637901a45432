/*
 * Runnable whose actionType picks the work and the type target is cast to: 0 finishes an
 * AdhocCreateNewActivity after creation, 1 cancels a ChatController edit, 2 starts an Intent from
 * the app context, 3 shows language-loading progress on a ProfileActivity, and any other value
 * calls SessionManager.performAction.
 */
package com.seldezo.ui;

import android.content.Intent;

import app.chat.SessionManager;
import app.ui.AppGlobals;

public final class RunnableDispatcher2 implements Runnable {
    public final int actionType;
    public final Object target;

    @Override
    public final void run() {
        switch (actionType) {
            case 0: AdhocCreateNewActivity.finishAfterCreate((AdhocCreateNewActivity) target); break;
            case 1: ChatController.cancelEdit((ChatController) target); break;
            case 2: AppGlobals.getAppContext().startActivity((Intent) target); break;
            case 3: {
                ProfileActivity activity = (ProfileActivity) target;
                // Progress is skipped when the activity is no longer attached.
                if (activity.isAttached()) {
                    activity.showProgress("profile_languages_loading");
                }
                break;
            }
            default: ((SessionManager) target).performAction(); break;
        }
    }

    public RunnableDispatcher2(Object target, int actionType) {
        this.actionType = actionType;
        this.target = target;
    }
}
