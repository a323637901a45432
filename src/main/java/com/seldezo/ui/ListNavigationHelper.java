/*
 * Keeps contact and recents navigation lists in step with session state in two ways. navigateNext
 * and navigatePrevious refresh a ContactRequestRow in place on the calling thread. The post
 * methods capture the current adapter and selection and hand a ContactListUpdater or
 * RecentListBuilder to the runner's background queue. Every entry point returns early when the
 * list or the client session is missing. When there is no adapter, or when large is set, a fresh
 * ItemListAdapter marked suspended is used and the old selection is not read.
 */
package com.seldezo.ui;

import android.view.View;
import android.widget.TextView;

import androidx.core.util.Pair;

import com.drew.lang.annotations.NotNull;
import com.drew.lang.annotations.Nullable;

import app.channel.Channel2;
import app.channel.ChatUser;
import contacts.ContactList;
import app.channel.InvitedChannel;
import app.chat.SessionManager;
import app.contacts.model.Contact;
import app.core2.AppState;
import app.core2.ImageUtils;
import app.guard.GuardedRunner;
import app.guard.RunnerGate;
import app.request.ContactRequest;
import app.valvato.MediaQueue;
import app.settings2.AppSettings;
import app.util2.BooleanHolder;

import java.util.List;

/**
 * Helper for calculating and updating state for navigation lists.
 */
public final class ListNavigationHelper {

	/**
	 * Refreshes the row with the pending channel invite state. The meaning of the return value is
	 * explained at navigateFromListItem.
	 */
	public static boolean navigateNext(
		ListViewEx list,
		boolean landscape,
		BooleanHolder disableListMovementOut) {
		return navigateFromListItem(list, true, landscape, disableListMovementOut);
	}

	/**
	 * Refreshes the same row, but with the pending contact request state.
	 */
	public static boolean navigatePrevious(
		ListViewEx list,
		boolean landscape,
		BooleanHolder disableListMovementOut) {
		return navigateFromListItem(list, false, landscape, disableListMovementOut);
	}

	/**
	 * The two post variants differ only in the next flag, which is passed through to
	 * ContactListUpdater.
	 */
	public static void postNavigateNext(
		@Nullable RunnerGate runner,
		ListViewEx list,
		TextView filter,
		boolean landscape,
		boolean good,
		boolean fullResponder,
		@Nullable RecentItemListener listener,
		String filterValue,
		boolean large) {
		postNavigation(runner, list, filter, true, landscape, good, fullResponder, listener, filterValue, large);
	}

	public static void postNavigatePrevious(
		@Nullable RunnerGate runner,
		ListViewEx list,
		TextView filter,
		boolean landscape,
		boolean good,
		boolean fullResponder,
		@Nullable RecentItemListener listener,
		String filterValue,
		boolean large) {
		postNavigation(runner, list, filter, false, landscape, good, fullResponder, listener, filterValue, large);
	}

	private static void postNavigation(
		@NotNull RunnerGate runner,
		ListViewEx list,
		TextView filter,
		boolean next,
		boolean landscape,
		boolean good,
		boolean fullResponder,
		@Nullable RecentItemListener listener,
		String filterValue,
		boolean large) {
		if (list == null) {
			return;
		}

		SessionManager core = AppState.getClient();
		if (core == null) {
			return;
		}

		ContactList cl = core.getConversation();

		// An empty filter value becomes null before it is handed to the updater.
		String filterText = ImageUtils.isEmpty(filterValue) ? null : ImageUtils.toUpperCaseChars(filterValue);
		boolean online = core.isSignedIn2();

		ItemListAdapter adapter = AdapterUtils.getAdapterOf(list);
		Contact oldSelectedContact = null;
		boolean suspended = false;
		// With a new adapter, suspended is true and no old contact is captured; otherwise the
		// selected contact is remembered for the updater.
		if ((adapter == null) || large) {
			adapter = new ItemListAdapter();
			suspended = true;
		} else {
			// The selection is read only while the list has focus; otherwise -1 is passed to
			// UiUtils.getContactAt.
			int oldSelection = list.hasFocus() ? (int) list.getSelectedItemId() : -1;
			oldSelectedContact = UiUtils.getContactAt(list, oldSelection);
		}

		// All captured state, including the runner itself, goes to the background task; the list
		// is not touched again here.
		runner.postBackground(new ContactListUpdater(
			fullResponder,
			online,
			filterText,
			next,
			core,
			landscape,
			listener,
			cl,
			runner,
			good,
			oldSelectedContact,
			adapter,
			list,
			filter,
			large,
			suspended));
	}

	/**
	 * Returns false when the list, adapter or client is missing, or when the presence of a row in
	 * the first two entries does not match the state. If the feature is off or nothing is pending,
	 * it returns true only when there is no row. If something is pending and the row exists, the
	 * row is rebound and the method returns true. When no row exists in that case, it returns
	 * false.
	 */
	private static boolean navigateFromListItem(
		ListViewEx list,
		boolean next,
		boolean landscape,
		BooleanHolder disableListMovementOut) {
		if (list == null) {
			return false;
		}

		ItemListAdapter adapter = AdapterUtils.getAdapterOf(list);
		if (adapter == null) {
			return false;
		}

		SessionManager core = AppState.getClient();
		if (core == null) {
			return false;
		}

		// Look for a notification item among the first two entries
		Pair<Integer, ContactRequestRow> notificationPair = null;
		int notificationIndex = -1;
		ContactRequestRow notificationItem = null;
		List<ItemListAdapter.ListItem> items = adapter.getItems();
		if (items != null) {
			for (int i = 0; i < 2 && i < items.size(); i++) {
				ItemListAdapter.ListItem entry = items.get(i);
				if (entry instanceof ContactRequestRow) {
					notificationPair = Pair.create(i, (ContactRequestRow) entry);
					break;
				}
			}
		}
		// When no row was found, notificationIndex stays -1 and notificationItem stays null.
		notificationIndex = ((notificationPair != null) && (notificationPair.first != null)) ? notificationPair.first : -1;
		notificationItem = (notificationIndex < 0) ? null : notificationPair.second;

		AppSettings config = AppState.getConfig();
		if (next) {
			if (!config.getChannelInvitesEnabled().getValue()) {
				return notificationItem == null;
			}

			InvitedChannel invite = core.getConversation().singleInvite();
			int size = core.getConversation().inviteListSize();
			// Nothing is pending when there is no single invite and the invite list size is at
			// most 1. For example, a null invite with size 3 still counts as pending.
			if ((invite == null) && (size <= 1)) {
				return notificationItem == null;
			}

			if (notificationItem == null) {
				return false;
			}

			// hasImage records the row's state before rebinding. bindRow later gets true when that
			// state equals whether the new item is null.
			boolean hasImage = notificationItem.getItem2() != null;
			notificationItem.bindItem(invite, landscape, true);
			if (invite == null) {
				// Several invites with no single one reset the counters, using an empty Channel2
				// and the invite count.
				notificationItem.clearCounters(new Channel2(null, false, false), size);
			}

			// The view is only refreshed when the row may be on screen. The child index adds the
			// header count to the entry index and subtracts the first visible position.
			if (list.getFirstVisiblePosition() <= notificationIndex) {
				// For example, one header, entry index 1 and first visible position 0 give child
				// 2; a null child means the row is off screen.
				View v = list.getChildAt(list.getHeaderViewsCount() + notificationIndex - list.getFirstVisiblePosition());
				if (v != null) {
					// The flag is set only when a visible row view was found and rebound.
					disableListMovementOut.setFlag(true);
					notificationItem.bindRow(v, hasImage == (invite == null));
				}
			}
		}
		else {
			// This branch needs both notifications and the restrictContactRequestsEntry setting to
			// be on; otherwise it only checks whether a row exists.
			if (!config.getNotificationsEnabled().getValue() || !config.restrictContactRequestsEntry().getValue()) {
				return notificationItem == null;
			}

			MediaQueue queue = core.getCache();
			ContactRequest msg = queue.findFirstMatch();
			// getMode serves as the pending request count here, as inviteListSize does in the
			// invite branch.
			int pendingCount = queue.getMode();
			if ((msg == null) && (pendingCount <= 1)) {
				return notificationItem == null;
			}

			if (notificationItem == null) {
				return false;
			}

			boolean hasImage = notificationItem.getItem2() != null;
			notificationItem.bindItem(msg, landscape, true);
			if (msg == null) {
				notificationItem.clearCounters(new ChatUser(null, null, 0), pendingCount);
			}

			if (list.getFirstVisiblePosition() <= notificationIndex) {
				View v = list.getChildAt(list.getHeaderViewsCount() + notificationIndex - list.getFirstVisiblePosition());
				if (v != null) {
					disableListMovementOut.setFlag(true);
					notificationItem.bindRow(v, hasImage == (msg == null));
				}
			}
		}

		return true;
	}

	/**
	 * Works like postNavigation but for recents. It remembers the selected RecentsListItem only
	 * when the selected item id is a valid adapter position, then posts a RecentListBuilder. The
	 * runner must be a GuardedRunner or the cast throws.
	 */
	public static void postSelectionEvent(
		@NotNull RunnerGate runner,
		ListViewEx list,
		TextView filter,
		boolean landscape,
		boolean good,
		boolean fullResponder,
		@Nullable RecentItemListener listener,
		boolean large) {
		if (list == null) {
			return;
		}

		SessionManager core = AppState.getClient();
		if (core == null) {
			return;
		}

		ItemListAdapter adapter = AdapterUtils.getAdapterOf(list);
		RecentsListItem oldSelection = null;
		boolean suspended = false;
		if ((adapter == null) || large) {
			adapter = new ItemListAdapter();
			suspended = true;
		} else {
			int i = (int) list.getSelectedItemId();
			if ((i >= 0) && (i < adapter.getCount())) {
				// The cast assumes that every item in this adapter is a RecentsListItem.
				oldSelection = (RecentsListItem) adapter.getItem(i);
			}
		}

		((GuardedRunner) runner).postBackground(new RecentListBuilder(
			core,
			runner,
			landscape,
			good,
			oldSelection,
			fullResponder,
			listener,
			adapter,
			list,
			filter,
			large,
			suspended));
	}
}
