/*
 * Item click listener that opens the clicked notification in its activity.
 */
package com.seldezo.ui;

import android.view.View;
import android.widget.AdapterView;

public final class NotificationItemClickListener implements AdapterView.OnItemClickListener {
    public final NotificationsActivity activity;

    public NotificationItemClickListener(NotificationsActivity notificationsActivity) {
        this.activity = notificationsActivity;
    }

    @Override
    public final void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The adapter's row id, not the list position, is what identifies the item for openItem.
        NotificationsActivity.openItem(this.activity, id);
    }
}
