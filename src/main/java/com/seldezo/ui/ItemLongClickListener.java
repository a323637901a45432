/*
 * Long-press handler for the home tabs list. It closes any open dialog, finds the pressed row, and
 * for a recents row with a contact builds a RecentsMenuAdapter from the page, the contact, its
 * type and the row's message. The resulting dialog, titled with the contact's display name, is
 * stored as the activity's current dialog.
 */
package com.seldezo.ui;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import app.contacts.model.Contact;
import app.messages.ChatItem;

import java.util.ArrayList;

public final class ItemLongClickListener implements AdapterView.OnItemLongClickListener {
    public final HomeTabsPage page;

    public ItemLongClickListener(HomeTabsPage page) {
        this.page = page;
    }

    @Override
    public final boolean onItemLongClick(AdapterView parent, View view, int position, long id) {
        HomeTabsPage page = this.page;
        ListView listView = (ListView) parent;
        MainActivity activity = page.activity;
        if (activity != null) {
            activity.dismissCurrentDialog();
        }
        // The row is looked up by the item id narrowed to int, not by position.
        ContactRowBinder item = UiUtils.getItemAt(listView, (int) id);
        if (activity != null && item instanceof RecentsListItem) {
            Contact contact = item.item;
            if (contact != null) {
                ChatItem chatItem = ((RecentsListItem) item).getMessage();
                int type = contact.getType();
                // The adapter starts from an empty list that it receives here.
                ArrayList list = new ArrayList<>();
                String title = ContactTileBinder.getDisplayName(contact, null);
                activity.setCurrentDialog(new RecentsMenuAdapter(page, list, contact, type, chatItem).showDialog(activity, title));
            }
        }
        // Returns true in every case, so the long press counts as consumed even when no menu
        // opens.
        return true;
    }
}
