/*
 * Builds the full row list for the contact or channel list and hands it to a ListRefreshTask
 * posted through cancelToken.postMain. Header rows for invites, contact requests or notifications
 * come first, then each visible, active entry of the sorted contact list that passes the filter;
 * rows that match only on a secondary field are sorted on their own and appended after the primary
 * ones. Along the way it records the index of the row equal to selectedContact and decides whether
 * the list has real content. cancelToken.isOpen is checked throughout, and a closed gate ends the
 * run without posting anything.
 */
package com.seldezo.ui;

import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;

import app.channel.Channel2;
import app.channel.ChatEntry;
import app.channel.ChatUser;
import contacts.ContactList;
import app.channel.InvitedChannel;
import app.chat.SessionManager;
import app.core2.AppState;
import app.core2.ArrayList2;
import core.UiOptions;
import app.ui.AppGlobals;
import app.guard.RunnerGate;
import app.contacts.model.Contact;
import app.notification.NotificationCenter;
import app.request.ContactRequest;
import app.settings2.AppSettings;
import app.util2.BooleanHolder;
import app.util2.ListUtils;
import app.util2.SortedObjectList;

public final class ContactListUpdater implements Runnable {
    public final boolean filtered;
    public final boolean showAdd;
    public final String filterText;
    public final boolean channelMode;
    public final SessionManager settings;
    /**
     * Passed to every row factory and to the notifications row count.
     */
    public final boolean hasCompletedLoad;
    public final RecentItemListener listener;
    public final ContactList contacts;
    /**
     * Gate that cancels this run when closed and carries the finished list to the main thread
     * through postMain.
     */
    public final RunnerGate cancelToken;
    /**
     * Copied into each contact row's disabled flag and into the refresh task.
     */
    public final boolean showDivider;
    public final Contact selectedContact;
    public final boolean sortByStatus;
    public final ItemListAdapter adapter;
    public final ListViewEx listView;
    public final TextView titleView;
    public final boolean showHeader;
    public final boolean showFooter;

    @Override
    public final void run() {
        ArrayList primaryItems = new ArrayList<>();
        ArrayList secondaryItems = new ArrayList<>();
        ContactListItemView selectedItem = null;
        // Header rows are built only when filtered is set, showAdd is not, and there is no filter
        // text.
        if (this.filtered && !this.showAdd && this.filterText == null) {
            if (this.channelMode) {
                if (AppState.getConfig().getChannelInvitesEnabled().getValue()) {
                    InvitedChannel invite = this.settings.getContactList().getSingleInvite();
                    int inviteCount = this.settings.getContactList().getInviteCount();
                    // A header appears for one invite or for more than one; when getSingleInvite
                    // returns null but the count is above 1, the row gets a placeholder Channel2
                    // plus the count instead.
                    if (invite != null || inviteCount > 1) {
                        ContactRequestRow header = ContactRowBinder.createRowForUser(invite, this.hasCompletedLoad, true);
                        if (invite == null) {
                            header.clearCounters(new Channel2(null, false, false), inviteCount);
                        }
                        header.setListener(this.listener);
                        header.disabled = false;
                        primaryItems.add(header);
                    }
                }
            } else {
                NotificationCenter notificationCenter = this.settings.getNotificationCenter();
                AppSettings appSettings = AppState.getConfig();
                if (appSettings.getNotificationsEnabled().getValue()) {
                    // Contact requests need notifications enabled and the request entry not
                    // restricted, then follow the same single-or-count rule as invites, with a
                    // placeholder ChatUser.
                    if (!appSettings.restrictContactRequestsEntry().getValue()) {
                        ContactRequest request = notificationCenter.getLatestRequest();
                        int requestCount = notificationCenter.getRequestCount();
                        if (request != null || requestCount > 1) {
                            ContactRequestRow header = ContactRowBinder.createRowForUser(request, this.hasCompletedLoad, true);
                            if (request == null) {
                                header.clearCounters(new ChatUser(null, null, 0), requestCount);
                            }
                            header.setListener(this.listener);
                            header.disabled = false;
                            primaryItems.add(header);
                        }
                    }
                    int alertCount = notificationCenter.getAlertCount();
                    // The notifications row shows when there are alerts, or regardless of count
                    // when empty notifications are not hidden.
                    if (alertCount > 0 || !UiOptions.getInstance().hideEmptyNotifications()) {
                        NotificationsListItem notificationsItem = new NotificationsListItem();
                        notificationsItem.setListener(null);
                        notificationsItem.setCount(alertCount, this.hasCompletedLoad);
                        notificationsItem.setListener(this.listener);
                        notificationsItem.disabled = false;
                        primaryItems.add(notificationsItem);
                    }
                }
            }
        }
        // Set by matchesFilter when the entry only matches on a secondary field
        BooleanHolder secondaryMatch = new BooleanHolder();
        SortedObjectList sortedList = this.contacts.getSortedList();
        if (sortedList != null) {
            // Iterates under the list's own lock so code that also synchronizes on it cannot
            // change the entries while rows are built.
            synchronized (sortedList) {
                if (!((ArrayList2) sortedList).isEmpty()) {
                    ArrayList entries = (ArrayList) sortedList;
                    for (int index = 0; index < entries.size(); index++) {
                        // Checked per entry so a cancelled run stops early and posts nothing.
                        if (!this.cancelToken.isOpen()) {
                            return;
                        }
                        ChatEntry entry = (ChatEntry) entries.get(index);
                        if (entry.isVisible() && entry.isActive()) {
                            int kind = entry.getKind();
                            // Channel mode keeps kinds 1 and 3; user mode keeps only kind 0.
                            if ((this.channelMode || kind == 0) && (!this.channelMode || kind == 1 || kind == 3)) {
                                // The holder is shared across entries, so it must be cleared
                                // before each match.
                                secondaryMatch.setFlag(false);
                                if (entry.matchesFilter(this.filterText, secondaryMatch)) {
                                    ContactListItemView item = ContactRowBinder.createRowForContact(entry, ContactRowBinder.ListMode.CONTACT_LIST, false, this.hasCompletedLoad);
                                    item.disabled = this.showDivider;
                                    if (secondaryMatch.getFlag()) {
                                        secondaryItems.add(item);
                                    } else {
                                        primaryItems.add(item);
                                    }
                                    // The first matching entry that compares equal to
                                    // selectedContact under the contact list comparator becomes
                                    // the row to select.
                                    if (selectedItem == null && this.selectedContact != null && ContactList.getComparator().compare(this.selectedContact, entry) == 0) {
                                        selectedItem = item;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        AppSettings appSettings = AppState.getConfig();
        boolean sortChannelsByStatus = appSettings.sortChannelsByStatusEntry().getValue();
        boolean groupByPosition = appSettings.groupContactsByPositionEntry().getValue();
        ContactSortComparator2 comparator = new ContactSortComparator2(sortChannelsByStatus, this.sortByStatus, groupByPosition);
        int selectedIndex = -1;
        if (!primaryItems.isEmpty()) {
            try {
                Collections.sort(primaryItems, comparator);
            } catch (IllegalArgumentException e) {
                AppGlobals.getLogSink().error(new StringBuilder("(CONTACTS) Primary ").append(this.channelMode ? "channel" : "user").append(" list sorting error").toString(), e);
                AppGlobals.getDiagnostics().logException(e);
                selectedItem = null;
            }
            if (selectedItem != null) {
                // A hit fixes selectedIndex and clears selectedItem so the secondary pass cannot
                // overwrite it; a miss leaves selectedItem for that pass.
                int found = ListUtils.indexOfSorted(comparator, primaryItems, selectedItem);
                if (found >= 0) {
                    selectedItem = null;
                    selectedIndex = found;
                }
            }
        }
        if (!secondaryItems.isEmpty()) {
            try {
                Collections.sort(secondaryItems, comparator);
            } catch (IllegalArgumentException e) {
                AppGlobals.getLogSink().error(new StringBuilder("(CONTACTS) Secondary ").append(this.channelMode ? "channel" : "user").append(" list sorting error").toString(), e);
                AppGlobals.getDiagnostics().logException(e);
            }
            for (int index = 0; index < secondaryItems.size(); index++) {
                if (!this.cancelToken.isOpen()) {
                    return;
                }
                ItemListAdapter.ListItem item = (ItemListAdapter.ListItem) secondaryItems.get(index);
                if (selectedItem != null && comparator.compare(item, selectedItem) == 0) {
                    // The index is the row's position once appended: with 5 primary rows, the
                    // third secondary row lands at 7.
                    selectedIndex = primaryItems.size();
                    selectedItem = null;
                }
                primaryItems.add(item);
            }
        }
        if (this.cancelToken.isOpen()) {
            boolean hasItems;
            if (!primaryItems.isEmpty()) {
                if (this.channelMode) {
                    // Channel mode has content with more than one row, or with a single row that
                    // is not a request header and carries an item.
                    hasItems = primaryItems.size() > 1;
                    if (!hasItems) {
                        ContactRowBinder first = (ContactRowBinder) primaryItems.get(0);
                        if (!(first instanceof ContactRequestRow) && first.item != null) {
                            hasItems = true;
                        }
                    }
                } else {
                    // More than three rows always counts as content; otherwise some row other than
                    // a request or notifications header must hold a contact that is not the
                    // default contact, unless showAdd is set. Example: a request header, a
                    // notifications row and the default contact with showAdd false give false.
                    hasItems = primaryItems.size() > 3;
                    if (!hasItems) {
                        for (int index = 0; index < primaryItems.size() && !hasItems; index++) {
                            if (!this.cancelToken.isOpen()) {
                                return;
                            }
                            ContactRowBinder row = (ContactRowBinder) primaryItems.get(index);
                            if (!(row instanceof ContactRequestRow) && !(row instanceof NotificationsListItem)) {
                                Contact contact = row.item;
                                if (contact != null && (this.showAdd || !contact.isDefaultContact())) {
                                    hasItems = true;
                                }
                            }
                        }
                    }
                }
            } else {
                hasItems = false;
            }
            // Posted only while the gate is still open; selectedIndex stays -1 when no selected
            // row was found.
            this.cancelToken.postMain(new ListRefreshTask(this.cancelToken, this.adapter, primaryItems, this.listView, this.titleView, hasItems, this.filterText, this.showDivider, this.showHeader, selectedIndex, this.showFooter));
        }
    }

    public ContactListUpdater(boolean filtered, boolean showAdd, String filterText, boolean channelMode, SessionManager settings, boolean hasCompletedLoad, RecentItemListener listener, ContactList contacts, RunnerGate cancelToken, boolean showDivider, Contact selectedContact, ItemListAdapter adapter, ListViewEx listView, TextView titleView, boolean showHeader, boolean showFooter) {
        this.filtered = filtered;
        this.showAdd = showAdd;
        this.filterText = filterText;
        this.channelMode = channelMode;
        this.settings = settings;
        this.hasCompletedLoad = hasCompletedLoad;
        this.listener = listener;
        this.contacts = contacts;
        this.cancelToken = cancelToken;
        this.showDivider = showDivider;
        this.selectedContact = selectedContact;
        // sortByStatus is fixed to true rather than taken from an argument.
        this.sortByStatus = true;
        this.adapter = adapter;
        this.listView = listView;
        this.titleView = titleView;
        this.showHeader = showHeader;
        this.showFooter = showFooter;
    }
}
