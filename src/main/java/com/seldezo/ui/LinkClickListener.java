/*
 * Span click handler that ignores the clicked link text and view. It reports only its stored
 * direction to the chat controller's onEmptyLinkClick.
 */
package com.seldezo.ui;

import android.view.View;

public final class LinkClickListener implements Clickify.Span.ClickListener {
    public final int direction;
    public final ChatController owner;

    @Override
    public final void onSpanClick(String link, View view) {
        owner.onEmptyLinkClick(direction);
    }

    public LinkClickListener(int direction, ChatController owner) {
        this.direction = direction;
        this.owner = owner;
    }
}
