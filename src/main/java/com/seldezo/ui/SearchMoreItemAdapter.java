/*
 * Binds the "more" row shown under search suggestions. It inflates the suggestion-more layout when
 * no view is supplied, sets the row title to localized text, and reports view type 8.
 */
package com.seldezo.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ibnux.banten.R;

import app.core2.AppState;

final class SearchMoreItemAdapter extends ContactRowBinder {
    SearchMoreItemAdapter(boolean compact) {
        this.compact = compact;
    }

    @Override
    public final View createView(View view, ViewGroup group) {
        // Inflating needs the parent's context, so a null view with a null group makes the method
        // return null.
        if (view == null && group != null) {
            view = LayoutInflater.from(group.getContext()).inflate(R.layout.search_suggestion_more, null);
        }
        if (view != null) {
            TextView title = (TextView) view.findViewById(R.id.search_suggestion_title_more);
            if (title != null) {
                // The title is set on every call, so a reused view also gets the current localized
                // text.
                title.setText(AppState.getLanguageManager().getString("add_channel_recent_searches_more"));
            }
        }
        return view;
    }

    @Override
    public final int getViewType() {
        // The same view-type number is returned for every row this binder creates, so the list can
        // reuse these rows among themselves.
        return 8;
    }
}
