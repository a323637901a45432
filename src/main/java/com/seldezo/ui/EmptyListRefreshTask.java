/*
 * Applies a new item list to a list view, but only while the gate is open; once the gate closes,
 * running the task does nothing. It swaps the adapter's items, resets the old rows, makes the list
 * visible and sets the empty view for the new list. It then either attaches the adapter again or
 * notifies it of the change. Unless keepScroll is set, the list's saved state surrounds the data
 * change so the position comes back afterwards.
 */
package com.seldezo.ui;

import android.os.Parcelable;
import android.view.View;
import android.widget.TextView;

import app.guard.RunnerGate;

import java.util.List;

public final class EmptyListRefreshTask implements Runnable {
    public final RunnerGate gate;
    public final ItemListAdapter adapter;
    public final List items;
    public final ListViewEx listView;
    public final TextView emptyView;
    public final boolean hasHeader;
    public final boolean keepScroll;
    public final int selIndex;
    public final boolean replace;

    @Override
    public final void run() {
        RunnerGate gate = this.gate;
        ItemListAdapter adapter = this.adapter;
        List items = this.items;
        ListViewEx listView = this.listView;
        View emptyView = this.emptyView;
        boolean hasHeader = this.hasHeader;
        boolean keepScroll = this.keepScroll;
        int selIndex = this.selIndex;
        boolean replace = this.replace;
        if (gate.isOpen()) {
            // The old items are taken before setItems so their rows can be reset once the adapter
            // already holds the new list.
            List<ItemListAdapter.ListItem> oldItems = adapter.getItems();
            adapter.setItems(items);
            ContactRowBinder.resetRows(oldItems);
            boolean empty = items.isEmpty();
            int visible = View.VISIBLE;
            listView.setVisibility(View.VISIBLE);
            if (emptyView != null) {
                // An empty list with hasHeader false shows the empty view; the same empty list
                // with a header, or any non-empty list, hides it with GONE.
                emptyView.setVisibility(!empty || hasHeader ? View.GONE : visible);
            }
            Parcelable state = null;
            if (!keepScroll) {
                // The state is saved before the data changes and restored after it; with
                // keepScroll true, nothing is saved and the restore step is skipped.
                state = listView.onSaveInstanceState();
                // selIndex is passed as both the position and the id before both are reset; the
                // saved state is already captured at this point.
                listView.setCheaterSelectedItemPosition(selIndex);
                listView.setCheaterSelectedItemId(selIndex);
                listView.resetCheaterSelectedItemPosition();
                listView.resetCheaterSelectedItemId();
            }
            if (replace) {
                // With replace set, the adapter is attached again; otherwise the attached adapter
                // only reports that its data changed.
                listView.setAdapter(adapter);
            } else {
                adapter.notifyDataSetChanged();
            }
            if (state != null) {
                // The restore runs after the adapter update, so the saved position is applied to
                // the new rows.
                listView.onRestoreInstanceState(state);
            }
            // The list can take focus only when the adapter reports at least one enabled item.
            listView.setFocusable(adapter.hasEnabledItem());
        }
    }

    public EmptyListRefreshTask(RunnerGate gate, ItemListAdapter adapter, List items, ListViewEx listView,
            TextView emptyView, boolean hasHeader, boolean keepScroll, int selIndex, boolean replace) {
        this.gate = gate;
        this.adapter = adapter;
        this.items = items;
        this.listView = listView;
        this.emptyView = emptyView;
        this.hasHeader = hasHeader;
        this.keepScroll = keepScroll;
        this.selIndex = selIndex;
        this.replace = replace;
    }
}
