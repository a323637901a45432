/*
 * Forwards list item clicks to `HomeTabsPage.onUserClick`. It passes the row id argument, named
 * `position` here, rather than the adapter index.
 */
package com.seldezo.ui;

import android.view.View;
import android.widget.AdapterView;

public final class PagerItemClickListener
implements AdapterView.OnItemClickListener
{
    public final HomeTabsPage page;

    public PagerItemClickListener(HomeTabsPage page) {
        this.page = page;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int index, long position) {
        HomeTabsPage.onUserClick(page, parent, position);
    }
}
