/*
 * Runnable whose kind selects one of two handlers. Kind 0 takes a FindChannelRequestCallback and a
 * ChannelSearch and, if the activity is alive, not finishing and still on that search, clears the
 * request and applies null results. Any other kind takes a SignInCallback and a Contact and shows
 * a call-alert-failed toast naming the contact.
 */
package com.seldezo.ui;

import com.ibnux.banten.R;

import app.chat.ChannelSearch;
import app.contacts.model.Contact;
import app.core2.AppState;
import app.ui.AppGlobals;

public final class TaskRunnableDispatcher implements Runnable {
    public final int kind;
    public final Object first;
    public final Object second;

    public TaskRunnableDispatcher(Object first, Object second, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                FindChannelRequestCallback callback = (FindChannelRequestCallback) this.first;
                ChannelSearch search = (ChannelSearch) this.second;
                // The identity check drops the outcome of a search that a newer request has
                // replaced.
                if (callback.activity.isAlive() && !callback.activity.isFinishing()
                        && search == FindChannelActivity.getSearchRequest(callback.activity)) {
                    FindChannelActivity activity = callback.activity;
                    FindChannelActivity.clearSearchRequest(activity);
                    FindChannelActivity.applyChannelResults(activity, null);
                }
                break;
            }
            default: {
                SignInCallback callback = (SignInCallback) this.first;
                Contact contact = (Contact) this.second;
                if (callback.activity.isAlive()) {
                    // %user% is filled with the contact's display name or an empty string, styled
                    // as a white link in night mode and black otherwise.
                    callback.activity.showToastText(AdapterUtils.createPlaceholderSpan(AppGlobals.getAppContext(),
                            AppState.getLanguageManager().getString("toast_call_alert_failed"), "%user%",
                            ContactTileBinder.getDisplayNameOrEmpty(contact),
                            callback.activity.isNightMode() ? R.style.TextStyle_White_Link : R.style.TextStyle_Black_Link));
                }
                break;
            }
        }
    }
}
