/*
 * Turns the pending entries of the session's message store into recent-list rows, keeping ad hoc
 * chats and chat items whose contact passes the filters. It then sorts the rows and finds the row
 * matching the previously selected item. The run ends without posting anything once the worker
 * gate closes. Otherwise the rows, the selection index and the view references are handed to an
 * EmptyListRefreshTask posted through the gate. All inputs are fixed at construction, so each
 * instance describes one rebuild.
 */
package com.seldezo.ui;

import android.widget.TextView;

import app.channel.AdhocChat;
import app.contacts.model.ContactList;
import app.chat.SessionManager;
import app.contacts.model.Contact;
import app.contacts.model.ContactBase;
import app.guard.RunnerGate;
import app.messages.ChatItem;
import app.messages.RecentsManager;
import app.ui.AppGlobals;
import app.util2.ListUtils;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Builds the recent conversation rows on a worker and posts them to the list on the main thread.
 */
public final class RecentListBuilder implements Runnable {

    public final SessionManager app;
    public final RunnerGate worker;
    public final boolean showGroups;
    public final boolean selectable;
    public final RecentsListItem selectedItem;
    public final boolean onlyVisible;
    public final RecentItemListener listener;
    public final ItemListAdapter adapter;
    public final ListViewEx listView;
    public final TextView emptyView;
    public final boolean clearSelection;
    public final boolean scrollToSelected;

    public RecentListBuilder(
        SessionManager app,
        RunnerGate worker,
        boolean showGroups,
        boolean selectable,
        RecentsListItem selectedItem,
        boolean onlyVisible,
        RecentItemListener listener,
        ItemListAdapter adapter,
        ListViewEx listView,
        TextView emptyView,
        boolean clearSelection,
        boolean scrollToSelected
    ) {
        this.app = app;
        this.worker = worker;
        this.showGroups = showGroups;
        this.selectable = selectable;
        this.selectedItem = selectedItem;
        this.onlyVisible = onlyVisible;
        this.listener = listener;
        this.adapter = adapter;
        this.listView = listView;
        this.emptyView = emptyView;
        this.clearSelection = clearSelection;
        this.scrollToSelected = scrollToSelected;
    }

    @Override
    public void run() {
        final SessionManager app = this.app;
        final RunnerGate worker = this.worker;
        final boolean showGroups = this.showGroups;
        final boolean selectable = this.selectable;
        final ContactRowBinder selectedItem = this.selectedItem;
        final boolean onlyVisible = this.onlyVisible;
        final RecentItemListener listener = this.listener;
        final ItemListAdapter adapter = this.adapter;
        final ListViewEx listView = this.listView;
        final TextView emptyView = this.emptyView;
        final boolean clearSelection = this.clearSelection;
        final boolean scrollToSelected = this.scrollToSelected;

        ArrayList<ItemListAdapter.ListItem> items = new ArrayList<>();
        RecentsManager messageStore = app.getMessageStore();
        ContactList channelRepository = app.getConversation();
        RecentsListItem selectedRecent = null;

        // The gate is checked before each entry, so a gate closed during the build ends the run
        // and no rows are posted.
        for (ContactBase recent : messageStore.getAllPending()) {
            if (!worker.isOpen()) {
                return;
            }

            if (recent instanceof AdhocChat) {
                AdhocChat adhoc = (AdhocChat) recent;
                RecentsListItem row = new RecentsListItem();
                row.setListener(null);
                // Ad hoc rows are bound from the ad hoc chat and get no listener, while chat item
                // rows below get the listener after binding.
                row.bindMessage(null, adhoc, showGroups);
                row.highlighted = true;
                row.disabled = selectable;
                items.add(row);

                // is this row selected?
                if (selectedRecent == null && selectedItem != null) {
                    boolean sameAsOriginalRecent = row.item != null && row.item.sameAs(selectedItem.item);
                    if (sameAsOriginalRecent) {
                        selectedRecent = row;
                    }
                }
            } else if (recent instanceof ChatItem) {
                ChatItem history = (ChatItem) recent;
                Contact recentContact = history.getContact();

                // Because && binds tighter than ||, this skips items with no contact, and ad hoc
                // contacts only while contact sync is disabled.
                if (recentContact == null || recentContact instanceof AdhocChat && !app.isContactSyncEnabled()) {
                    continue;
                }
                // With onlyVisible set, an item is skipped when the conversation list finds no
                // contact with its id or already contains the contact.
                if (onlyVisible) {
                    if (channelRepository.getContactById(recentContact.getId()) == null || channelRepository.containsContact(recentContact)) {
                        continue;
                    }
                }

                RecentsListItem row = new RecentsListItem();
                row.setListener(null);
                row.bindMessage(history, null, showGroups);
                row.setListener(listener);
                row.disabled = selectable;
                row.highlighted = true;
                items.add(row);

                // is this row selected?
                if (selectedRecent == null && selectedItem != null) {
                    boolean sameAsOriginalRecent = row.item != null && row.item.sameAs(selectedItem.item);
                    if (sameAsOriginalRecent) {
                        selectedRecent = row;
                    }
                }
            }
        }

        if (!items.isEmpty()) {
            try {
                // Collections.sort may throw IllegalArgumentException when the comparator is
                // inconsistent. The error is logged, the rows keep whatever order they reached,
                // and the selection is dropped because a sorted search could no longer locate it.
                Collections.sort(items, RecentsComparator.getInstance());
            } catch (IllegalArgumentException ex) {
                AppGlobals.getLogSink().error("(CONTACTS) Recent list sorting error", ex);
                AppGlobals.getDiagnostics().logException(ex);
                selectedRecent = null;
            }
        }

        // The selected row is located by a search in the sorted rows; -1 means no row is selected.
        int selectedIndex = selectedRecent != null ? ListUtils.indexOfSorted(RecentsComparator.getInstance(), items, selectedRecent) : -1;
        // The view work runs on the main thread through the gate, which gets the rows, the
        // selection index and the scroll and clear options.
        worker.postMain(new EmptyListRefreshTask(
            worker,
            adapter,
            items,
            listView,
            emptyView,
            selectable,
            clearSelection,
            selectedIndex,
            scrollToSelected
        ));
    }
}
