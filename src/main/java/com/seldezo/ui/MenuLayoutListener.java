/*
 * Adapts a layout-change callback into a call on the owning LayoutChangeListener, adding the
 * captured layout and the menu item's id so the owner can tell which item's view moved.
 */
package com.seldezo.ui;

import android.view.MenuItem;
import android.view.View;

import view.events.LayoutListener;

public final class MenuLayoutListener implements LayoutListener {
    public final LayoutChangeListener owner;
    public final LinearLayoutEx layout;
    public final MenuItem menuItem;

    /**
     * The references are stored as given and first used in onLayoutChanged.
     */
    public MenuLayoutListener(LayoutChangeListener owner, LinearLayoutEx layout, MenuItem menuItem) {
        this.owner = owner;
        this.layout = layout;
        this.menuItem = menuItem;
    }

    @Override
    public final void onLayoutChanged(View view, int left, int top, int right, int bottom) {
        LayoutChangeListener owner = this.owner;
        LinearLayoutEx layout = this.layout;
        MenuItem menuItem = this.menuItem;
        owner.onLayoutChanged(layout, menuItem.getItemId(), left, top, right, bottom);
    }
}
