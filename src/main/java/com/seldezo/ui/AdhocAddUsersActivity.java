package com.seldezo.ui;

import android.os.Bundle;


import app.channel.AdhocChat;
import app.channel.NameComparator;
import app.contacts.model.ChannelUser;
import app.channel.ChatUser;
import app.chat.ChannelUsersRequest;
import app.chat.SessionManager;
import app.core2.AppState;
import app.core2.ArrayList2;
import app.language.TextFormatter;
import app.util2.BooleanHolder;
import app.util2.ListUtils;
import app.util2.SortedObjectList;

/**
 * An activity to add users to an existing ad hoc group.
 */
public class AdhocAddUsersActivity extends AdhocUsersActivityBase {
    /** An ad hoc group to add to */
    private AdhocChat adhocGroup;

    /** Users that are already on the ad hoc group, sorted */
    private ArrayList2 existingUsers;

    /** Pending participants of the ad hoc group, sorted */
    private ArrayList2 pendingUsers;

    /** A helper object used to load ad hoc group participants */
    private ChannelUsersRequest participantsLoader;

    /** Set to true if users are being added */
    private boolean addInProgress;

    public static void showAddError(AdhocAddUsersActivity activity) {
        // The flag is cleared even when inactive so a later add can start. The toast needs an
        // active activity.
        activity.addInProgress = false;
        if (activity.isAlive()) {
            // remove wait UI
            activity.hideProgress();
            // show error message
            TextFormatter t = AppState.getLanguageManager();
            activity.showToastText(t.lookupString("adhoc_add_users_error"));
        }
    }

    /**
     * Closes the activity
     */
    public static void finishAfterAdd(AdhocAddUsersActivity activity) {
        activity.addInProgress = false;
        activity.hideProgress();
        activity.finish();
    }

    /**
     * Called in the UI thread when we finished loading ad hoc lists
     */
    public static void loadParticipantLists(AdhocAddUsersActivity activity) {
        // ensure we haven't released the activity and we're still working
        if (activity.isAlive() && activity.participantsLoader != null) {
            // Both lists become non-null even if loading failed, which makes canShowUsers stop
            // waiting.
            activity.existingUsers = new ArrayList2();
            activity.pendingUsers = new ArrayList2();
            // if we loaded participant lists, fill them in sorted
            if (activity.participantsLoader.isSuccessful()) {
                activity.existingUsers.addAllFrom(activity.participantsLoader.getOnlineUsers());
                // Sorted by name because isHiddenContact does a sorted lookup with the same
                // comparator.
                activity.existingUsers.sort(NameComparator.INSTANCE);
                activity.pendingUsers.addAllFrom(activity.participantsLoader.getOfflineUsers());
                activity.pendingUsers.sort(NameComparator.INSTANCE);
            }
            // Clearing the loader means a second completion call is ignored.
            activity.participantsLoader = null;
            activity.markAvailableDirty();
        }
    }

    public static void clearAddInProgress(AdhocAddUsersActivity activity) {
        activity.addInProgress = false;
    }

    @Override
    protected final String getCreateButtonText() {
        TextFormatter t = AppState.getLanguageManager();
        return t.lookupString("button_add");
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // get ad hoc group
        SessionManager engine = AppState.getClient();
        if (engine != null) {
            // The group is looked up by the "id" extra with type 4. A missing client or group
            // closes the activity.
            adhocGroup = (AdhocChat)engine.getConversation().findById(getIntent().getStringExtra("id"), 4);
        }
        if (adhocGroup == null) {
            finish();
        }
    }

    @Override
    protected final boolean isHiddenContact(ChatUser contact) {
        // Both lists must stay sorted by NameComparator for findSorted to work.
        if ((existingUsers != null && ListUtils.findSorted(NameComparator.INSTANCE, existingUsers, contact.getName()) != null)
            || (pendingUsers != null && ListUtils.findSorted(NameComparator.INSTANCE, pendingUsers, contact.getName()) != null)) {
            return true;
        }
        return false;
    }

    @Override
    public final void onReady() {
        if (!isAlive()) {
            return;
        }
        // Posted with no delay, so the error handling runs later on the UI thread, and only if the
        // activity was active when notified.
        uiHandler.postDelayed(new ActivityTask(this, 1), 0);
    }

    @Override
    public final void onClosed() {
        if (!isAlive()) {
            return;
        }
        uiHandler.postDelayed(new UserTaskRunnable(this, 1), 0);
    }

    @Override
    protected final String getTitleText() {
        TextFormatter t = AppState.getLanguageManager();
        return t.lookupString("adhoc_add_users_title");
    }

    @Override
    protected final void onCreateAction() {
        startAddingUsers();
    }

    @Override
    protected final void onSkipAction() {
        // it's the same as create button for this activity
        startAddingUsers();
    }

    @Override
    protected final void onSendAction() {
        notifyUnsupportedUsers();
        startAddingUsers();
    }

    /**
     * Call to start adding users to a group
     */
    private void startAddingUsers() {
        // Guards against repeated taps until a callback clears the flag.
        if (addInProgress) {
            return;
        }
        SessionManager engine = AppState.getClient();
        if (engine == null) {
            return;
        }
        addInProgress = true;
        // schedule a delayed follow-up task
        uiHandler.postDelayed(() -> clearAddInProgress(this), 500);
        // get names
        String[] users = getSelectedUserNames();
        // A null selection returns with the flag still set and no wait dialog.
        if (users == null) {
            return;
        }
        TextFormatter t = AppState.getLanguageManager();
        showProgress(t.lookupString("adhoc_add_users_progress"));
        engine.getEventHandler().onAdhocEventsReceived(this, adhocGroup, users);
    }

    @Override
    protected final String getAnalyticsName() {
        return "/AddAdhocParticipants";
    }

    @Override
    protected final String getActivityName() {
        return "add adhoc users";
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // loadParticipantLists ignores a completion that arrives after this.
        participantsLoader = null;
    }

    /**
     * Returns true while participants are still loading and false once the UI can be shown.
     */
    @Override
    protected final boolean canShowUsers() {
        SessionManager engine = AppState.getClient();
        if (engine == null) {
            return false;
        }
        // nothing to wait for without a group or when participants are already known
        if (adhocGroup == null || existingUsers != null) {
            return false;
        }
        // if we began loading existing participants
        if (participantsLoader != null) {
            return true;
        }
        BooleanHolder usersOK = new BooleanHolder();
        BooleanHolder pendingOK = new BooleanHolder();
        // try to use cached users
        SortedObjectList users = adhocGroup.getUserStore().snapshot(usersOK, null);
        SortedObjectList pending = adhocGroup.getPermissionSet().snapshot(pendingOK, null);
        // The cache is used only when both the user and the pending lists report success.
        if (usersOK.getFlag() && pendingOK.getFlag()) {
            // if we loaded participant lists, show the UI without waiting
            existingUsers = (ArrayList2)users;
            pendingUsers = (ArrayList2)pending;
            return false;
        }
        // if we're not loading participants, do it now
        participantsLoader = new ChannelUsersRequest(engine, adhocGroup);
        // Completion is delivered on uiHandler.
        participantsLoader.start(uiHandler, new ActivityTaskRunnable(this, 1));
        return true;
    }
}
