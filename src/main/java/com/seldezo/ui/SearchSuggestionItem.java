/*
 * A search-suggestion list row of view type 7 that shows its title in an inflated layout and
 * carries a kind value for callers.
 */
package com.seldezo.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ibnux.banten.R;

import androidx.annotation.NonNull;

final class SearchSuggestionItem extends ContactRowBinder {
    private final String title;
    private final int kind;

    SearchSuggestionItem(String title, boolean compact, @NonNull int kind) {
        this.title = title;
        this.compact = compact;
        this.kind = kind;
    }

    @Override
    public final int getViewType() {
        return 7;
    }

    @Override
    public final View createView(View view, ViewGroup group) {
        // A recycled view is reused. A new one is inflated only when there is none and a parent
        // can supply a context. The null root means the layout's own root params are not applied.
        // With neither a view nor a group, null is returned.
        if (view == null && group != null) {
            Context context = group.getContext();
            view = LayoutInflater.from(context).inflate(R.layout.search_suggestion, null);
        }

        if (view != null) {
            TextView titleView = (TextView)view.findViewById(R.id.search_suggestion_title);
            if (titleView != null) {
                titleView.setText(this.title);
            }
        }

        return view;
    }

    public final String getTitle() {
        return this.title;
    }

    public final int getKind() {
        return this.kind;
    }
}
