package com.seldezo.ui;

import android.view.View;

import app.channel.ChatEntry;
import app.request.SortableRequest;

/**
 * A list's header row for a pending request or invite (ContactRequestRow), as the list
 * navigation and the sort order name it.
 */
interface NotificationItem extends ItemListAdapter.ListItem {
    SortableRequest getItem2();

    void bindItem(SortableRequest value, boolean silent, boolean isFromList);

    // A row with no single request: a placeholder item and the count of pending ones.
    void setContactData(ChatEntry item, int unreadCount);

    // Binds the row again into its view on screen.
    void refreshView(View view, boolean usePreloadedIcons);
}
