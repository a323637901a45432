/*
 * Menu dialog controller for the channel finder's recent-searches menu. Each menu item is a
 * Counter whose value is a resource id. Only the delete-all id gets a localized title and a clear
 * icon, and a tap on it clears the recent searches. The number of rows is the size of menuItems,
 * and both the tap and bind methods look items up by position.
 */
package com.seldezo.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ibnux.banten.R;

import app.icons.Icons;

import java.util.ArrayList;

import app.language.TextFormatter;

import app.util2.Counter;

final class RecentSearchesAdapter extends MenuDialogController {
    final FindChannelActivity activity;
    final ArrayList menuItems;
    final TextFormatter strings;

    @Override
    public final void onItemClick(View view, int position) {
        // A tap on any item other than delete-all does nothing.
        if (position >= 0 && position <= menuItems.size()
                && ((Counter) menuItems.get(position)).getValue() == R.id.menu_delete_all_recent_searches) {
            FindChannelActivity.clearRecents(activity);
        }
    }

    @Override
    public final void bindItemView(View view, int position) {
        // Both views are looked up on every bind, so the row layout must contain info_icon and
        // name_text.
        ImageView imageView = (ImageView) view.findViewById(R.id.info_icon);
        TextView textView = (TextView) view.findViewById(R.id.name_text);
        String title = null;
        String iconName;
        // Any other position gets a null title and a hidden icon.
        if (position >= 0 && position < menuItems.size()
                && ((Counter) menuItems.get(position)).getValue() == R.id.menu_delete_all_recent_searches) {
            // The title comes from the strings formatter given at construction, so it is in that
            // formatter's language.
            title = strings.getString("menu_delete_all_recent_searches");
            iconName = "ic_clear_text";
        } else {
            iconName = null;
        }
        textView.setText(title);
        // Without an icon name, the icon is hidden with GONE and takes no space in the row.
        imageView.setVisibility(iconName != null ? View.VISIBLE : View.GONE);
        Icons.setDrawable(imageView, iconName);
        // The icon and the row are enabled on every bind, whatever state the view had before.
        imageView.setEnabled(true);
        view.setEnabled(true);
    }

    RecentSearchesAdapter(FindChannelActivity activity, ArrayList menuItems, TextFormatter strings) {
        // Both flags are passed to MenuDialogController as true.
        super(true, true);
        this.activity = activity;
        this.menuItems = menuItems;
        this.strings = strings;
    }

    @Override
    public final int getItemCount() {
        return menuItems.size();
    }
}
