/*
 * Clears the search in the find-channel activity whenever a clickable span there is tapped; the
 * link text and widget are ignored.
 */
package com.seldezo.ui;

import android.view.View;

public final class FindChannelSpanListener implements Clickify.Span.ClickListener {

    public final FindChannelActivity activity;

    @Override
    public final void onSpanClick(String link, View widget) {
        FindChannelActivity.clearSearch(this.activity);
    }

    public FindChannelSpanListener(FindChannelActivity activity) {
        this.activity = activity;
    }
}
