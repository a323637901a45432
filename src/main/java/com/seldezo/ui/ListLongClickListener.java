/*
 * Long-press handler whose kind picks the list. Kind 0 opens a contact menu on a home tab page.
 * Any other value asks the notifications activity to show its item menu for the pressed id. Both
 * branches return true, so every long press is reported as consumed.
 */
package com.seldezo.ui;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import app.contacts.model.Contact;

import java.util.ArrayList;

public final class ListLongClickListener implements AdapterView.OnItemLongClickListener {

    public final int kind;
    public final Object owner;

    @Override
    public final boolean onItemLongClick(AdapterView parent, View view, int position, long id) {
        switch (kind) {
            case 0: {
                HomeTabsPage page = (HomeTabsPage) owner;
                ListView listView = (ListView) parent;
                MainActivity activity = page.activity;
                if (activity != null) {
                    // Any open dialog is dismissed first so that only the new one becomes current.
                    activity.dismissCurrentDialog();
                }
                // The row binder is looked up by the row id, not by the position.
                ContactRowBinder item = UiUtils.getItemAt(listView, (int) id);
                if (activity != null && item != null) {
                    Contact contact = item.item;
                    if (contact != null) {
                        int type = contact.getType();
                        // Only contact types 0, 1 and 3 get a menu. Other types show nothing but
                        // still consume the press.
                        if (type == 0 || type == 1 || type == 3) {
                            boolean isUser = type == 0;
                            boolean isChannel = type == 1;
                            boolean isGroup = type == 3;
                            ArrayList list = new ArrayList<>();
                            // Direct-name rows use the raw contact name as the title; other rows
                            // use the tile display name.
                            String title = item instanceof DirectNameListItem ? contact.getName() : ContactTileBinder.getDisplayName(contact, null);
                            activity.setCurrentDialog(new ContactMenuAdapter2(page, list, item, isChannel, contact, isGroup, isUser, activity).showDialog(activity, title));
                        }
                    }
                }
                return true;
            }
            default:
                NotificationsActivity.showItemMenu((NotificationsActivity) owner, id);
                return true;
        }
    }

    public ListLongClickListener(Object owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }
}
