/*
 * Receives a history item for the map-picking screen and, while the activity is alive, stores any
 * SavedPlace as the screen's message. A SavedPlace is first published only when no message has
 * been set yet and the item is not incoming, has status 1, or has index Integer.MAX_VALUE.
 * Publishing notifies the history queue's listeners and updates the state of the contact's chat
 * entry. Other item types are ignored.
 */
package com.seldezo.ui;

import androidx.annotation.Nullable;
import app.chat.SessionManager;
import app.channel.ChatEntry;
import app.history2.BaseItem;
import app.history2.HistoryQueue;
import app.history2.ItemRunnable;
import app.history2.SavedPlace;

import java.util.Objects;

final class PickMapListener extends ItemRunnable {
    final PickMapActivity activity;
    final HistoryQueue presenter;

    @Override
    public final void handle(@Nullable BaseItem item) {
        if (!activity.isAlive()) {
            return;
        }
        if (item instanceof SavedPlace) {
            if (PickMapActivity.getMessage(activity) == null
                    && (!item.isIncomingMessage() || item.getStatus() == 1 || item.getIndex() == Integer.MAX_VALUE)) {
                presenter.notifyListeners(item);
                Objects.requireNonNull(SeldezoBaseApplication.getInstance());
                SessionManager sessionManager = ClientHolder.getClient();
                ChatEntry entry = PairCombiner.getStore().find(PickMapActivity.getContact(activity));
                // The contact may have no entry in the store. In that case only the listener
                // notification happens.
                if (entry != null) {
                    sessionManager.updateContactState(entry, item);
                }
            }
            // These four steps run for every SavedPlace, even when the first-message branch was
            // skipped, so a later item replaces the stored message.
            PickMapActivity.clearLoading(activity);
            PickMapActivity.setMessage(activity, (SavedPlace) item);
            PickMapActivity.resolveContactFromActivity(activity);
            PickMapActivity.refreshPickDialog(activity);
        }
    }

    PickMapListener(PickMapActivity activity, HistoryQueue presenter) {
        super();
        this.activity = activity;
        this.presenter = presenter;
    }
}
