/*
 * Runs one of two deferred UI steps, chosen by kind, casting target and argument to the types that
 * kind needs. Kind 0 refreshes channel search suggestions for a query string while the search
 * activity is alive. Any other kind shows a sign-in-required toast naming a chat entry and then
 * closes the SendLocationActivity.
 */
package com.seldezo.ui;

import app.channel.ChatEntry;
import app.core2.AppState;

public final class DeferredUiAction implements Runnable {
    public final int kind;
    public final Object argument;
    public final Object target;

    public DeferredUiAction(Object target, Object argument, int kind) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                SearchSuggestionCallback channelSearchOwner = (SearchSuggestionCallback) this.target;
                String str = (String) this.argument;
                // Once the activity is no longer alive, the step does nothing.
                if (channelSearchOwner.activity.isAlive()) {
                    // The search text is cleared before suggestions are fetched for the captured
                    // query.
                    FindChannelActivity.setSearchText(channelSearchOwner.activity, null);
                    channelSearchOwner.fetchSuggestions(str);
                    return;
                }
                return;
            default:
                SendLocationActivity sendLocationActivity = (SendLocationActivity) this.target;
                ChatEntry chatEntry = (ChatEntry) this.argument;
                // The %name% placeholder in the localized string is replaced with the entry's
                // display name.
                sendLocationActivity.showToastText(AppState.getLanguageManager().getString("toast_location_send_sign_in").replace("%name%", chatEntry.getDisplayName()));
                sendLocationActivity.finish();
                return;
        }
    }
}
