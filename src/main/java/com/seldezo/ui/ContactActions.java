package com.seldezo.ui;

import app.channel.ChatEntry;

/**
 * What a talk-screen contact row does when its unread counter is clicked: the contact's history
 * opens.
 */
final class ContactActions {

    private static final ContactActions instance = new ContactActions();

    static ContactActions get() {
        return instance;
    }

    /**
     * A click the activity did not take still goes on to onContactClicked.
     */
    boolean shouldSkipSelection() {
        return false;
    }

    void onContactClicked(ChatEntry entry) {
        MainActivity activity = MainActivity.getInstance();
        if (activity != null && entry != null) {
            MainActivity.openHistoryForContact(activity, entry.getId());
        }
    }
}
