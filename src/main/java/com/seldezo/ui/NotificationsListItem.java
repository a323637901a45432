package com.seldezo.ui;

import android.view.View;

import app.core2.AppState;

import app.icons.Icons;

import app.chat.SessionManager;

/**
 * The users list's notifications row with the count of alerts waiting. Like the request row it
 * extends, a click opens the notifications screen.
 */
final class NotificationsListItem extends ContactRequestRow {

    void setCount(int count, boolean silent) {
        bindItem(null, silent, true);
        unreadCount = count;
    }

    @Override
    protected CharSequence getNameText() {
        return AppState.getLanguageManager().lookupString("notifications_title");
    }

    @Override
    protected void bindCounter(View counter) {
        // No alerts, no counter; the request row would show at least 1.
        if (unreadCount > 0) {
            super.bindCounter(counter);
        } else {
            counter.setVisibility(View.GONE);
        }
    }

    @Override
    protected void bindProfileImage(View rootView, ProfileImageView thumbnail, boolean hasCover, boolean showStatusIcons, SessionManager chat, ListMode listMode, boolean useParentLayout) {
        thumbnail.clearTiles();
        thumbnail.setStatusDrawable(null, 0F);
        thumbnail.setForegroundDrawable(null);
        Icons.setDrawable(thumbnail, "ic_notification");
    }

    @Override
    public long getStableId() {
        return -2;
    }
}
