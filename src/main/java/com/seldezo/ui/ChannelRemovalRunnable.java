/*
 * Runnable that removes one channel row from FindChannelActivity's results when the event's data
 * names it. It walks activity, list view, adapter and item list in turn, stopping quietly at a
 * dead activity or any null link. The adapter is told to refresh only after a row was actually
 * removed.
 */
package com.seldezo.ui;

import java.util.List;

import app.contacts.model.Contact;
import app.contacts.model.ContactNames;
import events.Event;

public final class ChannelRemovalRunnable implements Runnable {
    public final FindChannelActivity activity;
    public final Event nameSource;

    public ChannelRemovalRunnable(FindChannelActivity activity, Event nameSource) {
        this.activity = activity;
        this.nameSource = nameSource;
    }

    @Override
    public final void run() {
        FindChannelActivity activity = this.activity;
        Event nameSource = this.nameSource;
        if (activity.isAlive()) {
            ListViewEx listView = activity.resultsList;
            if (listView != null) {
                ItemListAdapter adapter = AdapterUtils.getAdapterOf(listView);
                if (adapter != null) {
                    List<ItemListAdapter.ListItem> items = adapter.getItems();
                    if (items != null) {
                        // Remove the first channel entry with the matching name
                        for (int i = 0; i < items.size(); i++) {
                            // Every item is cast to ContactRowBinder, so the adapter must hold
                            // only that row type or the loop throws.
                            Contact contact = ((ContactRowBinder) items.get(i)).item;
                            // Only contacts of type 1 are candidates, and the event data must be a
                            // String for the name comparison.
                            if (contact != null && contact.getType() == 1 && ContactNames.nameMatches(contact, (String) nameSource.getData())) {
                                items.remove(i);
                                adapter.notifyDataSetChanged();
                                // Returning at once means at most one row is removed and the loop
                                // never runs on shifted indices.
                                return;
                            }
                        }
                        return;
                    }
                }
            }
        }
    }
}
