package com.seldezo.ui;

import app.messages.ChatItem;
import app.request.SortableRequest;

/**
 * Receives events from recent list items.
 */
public interface RecentItemListener {

    /**
     * RecentListBuilder attaches this listener only to history rows; adhoc rows get none.
     */
    void onItemSelected(SortableRequest request, int position);

    void onRecentSelected(ChatItem item);
}
