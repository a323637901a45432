/*
 * Applies a new item list to a list view while the gate is open, and does nothing once it has
 * closed. It swaps the adapter's items, resets the old rows, shows the list and sets the
 * no-results view. It then attaches the adapter again or notifies it of the change. Unless
 * keepScroll is set, it wraps the update in a save and restore of the list state. Unlike the
 * empty-list variant, the no-results view depends on three flags and never on whether items is
 * empty.
 */
package com.seldezo.ui;

import android.os.Parcelable;
import android.view.View;
import android.widget.TextView;

import app.guard.RunnerGate;

import java.util.List;

public final class ListRefreshTask implements Runnable {
    public final RunnerGate gate;
    public final ItemListAdapter adapter;
    public final List items;
    public final ListViewEx listView;
    public final TextView noView;
    public final boolean waitingList;
    public final String message;
    public final boolean hideEmpty;
    public final boolean keepScroll;
    public final int selIndex;
    public final boolean replace;

    @Override
    public final void run() {
        RunnerGate gate = this.gate;
        ItemListAdapter adapter = this.adapter;
        List items = this.items;
        ListViewEx listView = this.listView;
        View noView = this.noView;
        boolean waitingList = this.waitingList;
        String message = this.message;
        boolean hideEmpty = this.hideEmpty;
        boolean keepScroll = this.keepScroll;
        int selIndex = this.selIndex;
        boolean replace = this.replace;
        if (gate.isOpen()) {
            // The old items are read before setItems so their rows can be reset after the adapter
            // holds the new list.
            List<ItemListAdapter.ListItem> oldItems = adapter.getItems();
            adapter.setItems(items);
            ContactRowBinder.resetRows(oldItems);
            int visible = View.VISIBLE;
            listView.setVisibility(View.VISIBLE);
            if (noView != null) {
                // With waitingList false, message null and hideEmpty false, the view is shown even
                // when items is non-empty; any one of the three being set hides it with GONE.
                noView.setVisibility(waitingList || message != null || hideEmpty ? View.GONE : visible);
            }
            Parcelable state = null;
            if (!keepScroll) {
                // The state is captured before the data change and put back after it, so the list
                // keeps its position; keepScroll true skips both steps.
                state = listView.onSaveInstanceState();
                // selIndex is used as both the selected position and the selected id before both
                // are reset.
                listView.setCheaterSelectedItemPosition(selIndex);
                listView.setCheaterSelectedItemId(selIndex);
                listView.resetCheaterSelectedItemPosition();
                listView.resetCheaterSelectedItemId();
            }
            if (replace) {
                // With replace set, the adapter is attached again, which rebuilds the list;
                // otherwise the attached adapter only reports changed data.
                listView.setAdapter(adapter);
            } else {
                adapter.notifyDataSetChanged();
            }
            if (state != null) {
                // state is non-null only when keepScroll was false, so the restore runs only in
                // that case.
                listView.onRestoreInstanceState(state);
            }
            // The list can take focus only if the adapter reports an enabled item.
            listView.setFocusable(adapter.hasEnabledItem());
        }
    }

    public ListRefreshTask(RunnerGate gate, ItemListAdapter adapter, List items, ListViewEx listView, TextView noView,
            boolean waitingList, String message, boolean hideEmpty, boolean keepScroll, int selIndex,
            boolean replace) {
        this.gate = gate;
        this.adapter = adapter;
        this.items = items;
        this.listView = listView;
        this.noView = noView;
        this.waitingList = waitingList;
        this.message = message;
        this.hideEmpty = hideEmpty;
        this.keepScroll = keepScroll;
        this.selIndex = selIndex;
        this.replace = replace;
    }
}
