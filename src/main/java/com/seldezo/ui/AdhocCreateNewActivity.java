package com.seldezo.ui;

import android.os.Bundle;

import app.channel.ChatUser;
import app.core2.AppState;
import app.core2.ImageUtils;
import app.language.TextFormatter;

/**
 * Activity where users search and select participants of a new ad hoc group.
 */
public class AdhocCreateNewActivity extends AdhocUsersActivityBase {
    /** Set to true if the group is being created */
    private boolean createInProgress;

    @Override
    protected final String getCreateButtonText() {
        TextFormatter t = AppState.getLanguageManager();
        return t.lookupString("button_start");
    }

    @Override
    protected final boolean isHiddenContact(ChatUser contact) {
        // new ad hoc can contain any users
        return false;
    }

    @Override
    public final void onReady() {
        if (!isAlive()) {
            return;
        }
        // Runs through the application handler with no delay, and only if active when notified.
        SeldezoBaseApplication.getInstance().postDelayed(() -> showCreateError(this), 0);
    }

    @Override
    public final void onClosed() {
        if (!isAlive()) {
            return;
        }
        // Same posting as the failure path, with a different follow-up.
        SeldezoBaseApplication.getInstance().postDelayed(new RunnableDispatcher2(this, 0), 0);
    }

    @Override
    protected final String getTitleText() {
        TextFormatter t = AppState.getLanguageManager();
        return t.lookupString("adhoc_create_title");
    }

    @Override
    protected final void onCreateAction() {
        startCreatingAdhoc();
    }

    @Override
    protected final void onSkipAction() {
        // it's the same as create button for this activity
        startCreatingAdhoc();
    }

    @Override
    protected final boolean canShowUsers() {
        // show the UI immediately for creating a new group
        return false;
    }

    @Override
    protected final void onSendAction() {
        notifyUnsupportedUsers();
        startCreatingAdhoc();
    }

    /**
     * Call to start creating a new ad hoc group.
     */
    private void startCreatingAdhoc() {
        // Blocks a second create until a callback clears the flag.
        if (createInProgress) {
            return;
        }
        createInProgress = true;
        // schedule a delayed follow-up task
        SeldezoBaseApplication.getInstance().postDelayed(new ActivityActionRunnable2(this, 1), 500);
        // get names
        String[] users = getSelectedUserNames();
        // A null selection leaves the flag set without showing progress.
        if (users == null) {
            return;
        }
        TextFormatter t = AppState.getLanguageManager();
        showProgress(t.lookupString("adhoc_create_progress"));
        ClientHolder.getClient().getEventHandler().onEventsReceived(this, users, null);
    }

    @Override
    protected final String getAnalyticsName() {
        return "/NewAdhoc";
    }

    @Override
    protected final String getActivityName() {
        return "new adhoc";
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // The preselected user is added before super.onCreate, so it is already selected when the
        // base class sets up.
        String adhocUserName = getIntent().getStringExtra("user");
        if (!ImageUtils.isEmpty(adhocUserName)) {
            selectedUsers.add(adhocUserName);
        }
        super.onCreate(savedInstanceState);
    }

    public static void showCreateError(AdhocCreateNewActivity activity) {
        // The flag is cleared even when inactive so a retry is possible. The dialog and toast need
        // an active activity.
        activity.createInProgress = false;
        if (activity.isAlive()) {
            // remove wait UI
            activity.hideProgress();
            // show error message
            TextFormatter t = AppState.getLanguageManager();
            activity.showToastText(t.lookupString("adhoc_create_error"));
        }
    }

    /**
     * Closes the activity after the group has been created.
     */
    public static void finishAfterCreate(AdhocCreateNewActivity activity) {
        activity.createInProgress = false;
        // remove wait UI
        activity.hideProgress();
        // close activity
        activity.finish();
    }

    public static void clearCreateInProgress(AdhocCreateNewActivity activity) {
        activity.createInProgress = false;
    }
}
