/*
 * Base screen for lists of users: subclasses supply the items, titles, load step and reactions,
 * while this class sets up the list, runs background loads and installs their results. refresh
 * counts a pending load and hands a UserListLoadCallback to TimerManager; when the load ends,
 * applyUserList lowers the count, fills or creates the adapter and switches between list and empty
 * view. onCreate runs loadData, onLoaded, list styling and a first refresh in that order.
 */
package com.seldezo.ui;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import app.analytics.core.PropertySink;
import androidx.annotation.NonNull;
import app.chat.AppServices;
import app.chat.ChatProvider;
import app.chat.SessionManager;
import app.contacts.model.Contact;
import app.core2.AppState;
import app.core2.TimerManager;
import events.Event;
import app.language.TextFormatter;

import java.util.List;

public abstract class UserListActivity extends ActionBarListActivity {
	protected abstract List getItems();
	protected abstract void onUserSelected(String userName);
	protected abstract void onDataChanged();
	protected abstract String getTitleText(TextFormatter textFormatter);
	protected abstract String getSubtitleText(TextFormatter textFormatter);
	protected abstract void loadData();
	protected abstract void onOtherEvent(Event event);
	protected abstract void onItemAction(int position);
	protected abstract String getPendingName();
	protected abstract void clearPendingName();
	public static final int INITIAL_COUNT;

	static {
		INITIAL_COUNT = 0;
	}

    SessionManager manager;
	private int pendingLoads;

	@Override
	protected final void onAnimationsChanged() {
		reloadAdapter();
	}

	@Override
	protected final void onLoaded() {
		TextFormatter lp = AppState.getLanguageManager();
		this.setTitle(this.getTitleText(lp));
		this.emptyView.setText(this.getSubtitleText(lp));
		this.reloadAdapter();
	}

	@Override
	protected final void onListItemClick(ListView l, View v, int position, long id) {
		// The row is found by the id argument; rows that are not ContactRowBinder, or whose
		// contact or name is null, are ignored.
		Object o = this.listAdapter.getItem((int)id);
		if (!(o instanceof ContactRowBinder)) {
			return;
		}

		Contact ri = ((ContactRowBinder)o).item;
		if (ri != null) {
			String userName = ri.getName();
			if (userName != null) {
				onUserSelected(userName);
			}
		}
	}

	@Override
	public final void showItem(@NonNull Event message) {
		super.showItem(message);
		int code = message.getType();
		// Event 69 only redraws the existing rows; every other event goes to the subclass after
		// the base class has handled it.
		if (code == 69) {
			this.reloadAdapter();
		}
		else {
			onOtherEvent(message);
		}
	}

	// Starts a background load of the list; the busy state is shown only while there is no adapter yet.
	final void refresh() {
		if (!isAlive()) {
			return;
		}

		this.pendingLoads++;
		if (this.listAdapter == null) {
			setBusy(this.pendingLoads > 0);
		}

		boolean showNames = AppState.getConfig().getDisplayOption().getValue();
		boolean showDevice = SeldezoBaseApplication.shouldShowDevice();
		boolean nightMode = this.isNightMode();
		UserListLoadCallback callback = new UserListLoadCallback(this, showNames, showDevice, nightMode);
		TimerManager.getInstance().runOperation(callback, "refresh");
	}

	@Override
	protected final void onOrientationChanged2() {
		this.applyListPreferences();
		this.reloadAdapter();
	}

	final void reloadAdapter() {
		ItemListAdapter adapter = this.listAdapter;
		// Detaching and reattaching the same adapter makes the list rebuild its row views after
		// animation or orientation changes; with no adapter the list is left empty.
		this.setListAdapter(null);
		if (adapter != null) {
			this.setListAdapter(adapter);
		}
	}

	/**
	 * Clears the rows' selection, as a row action starts.
	 */
	protected final void resetSelection() {
		ListViewEx ls = this.getListView();
		if (ls != null) {
			ls.clearChoices();
		}
	}

	private void applyListPreferences() {
		ListViewEx ls = this.getListView();
		if (ls == null) {
			return;
		}

		Drawable divider = SeldezoBaseApplication.getInstance().getListDivider(true, false);
		int height = SeldezoBaseApplication.getListDividerHeight();
		// The first visible position is read before the divider changes and restored afterwards,
		// so restyling keeps the scroll position.
		int position = ls.getFirstVisiblePosition();
		ls.setDivider(divider);
		ls.setDividerHeight(height);
		ls.setSelection(position);
		int topOverscroll = SeldezoBaseApplication.getTopOverscroll(!this.isPortrait());
		int bottomOverscroll = SeldezoBaseApplication.getBottomOverscroll(!this.isPortrait());
		ls.setBaseTopOverscroll(topOverscroll);
		ls.setBaseBottomOverscroll(bottomOverscroll);
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        manager = ChatProvider.getChat();
		this.getListView().setEmptyView(null);
		this.getListView().setOnItemLongClickListener(new UserListLongClickListener(this));
		this.emptyView.setVisibility(View.GONE);
		this.getIntent();
		// loadData runs before onLoaded sets the title and empty text from the subclass, and the
		// first refresh starts only after the list is styled.
		this.loadData();
		this.onLoaded();
		this.applyListPreferences();
		this.refresh();
	}

	@Override
	public final void onDestroy() {
		super.onDestroy();
		ContactRowBinder.recycleListView(this.getListView());
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			this.finish();
			return true;
		}
		return false;
	}

	@Override
	public final void onResume() {
		super.onResume();
		// The pending name is read and cleared before its logger property is set to null, so each
		// pending value is reset once.
		if (this.getPendingName() != null) {
			PropertySink sink = AppServices.getLogger();
			String name = this.getPendingName();
			this.clearPendingName();
			sink.setProperty(name, null);
		}
	}

	// Called when a background load finishes.
	public static void applyUserList(UserListActivity activity, List names) {
		// The decrement comes before the isAlive check, so a load that finishes after the screen
		// went inactive still balances the counter.
		--activity.pendingLoads;
		if (!activity.isAlive()) {
			return;
		}

		ItemListAdapter adapter = activity.listAdapter;
		if (adapter != null) {
			// An existing adapter is refilled in place; only the first result creates and attaches
			// one.
			adapter.setItems(names);
			adapter.notifyDataSetChanged();
		}
		else {
			adapter = new ItemListAdapter();
			adapter.setItems(names);
			activity.setListAdapter(adapter);
		}

		// A null or empty result hides the list and shows the empty view.
		activity.getListView().setVisibility(names != null && !names.isEmpty() ? View.VISIBLE : View.GONE);
		activity.emptyView.setVisibility(!(names == null || names.isEmpty()) ? View.GONE : View.VISIBLE);
		// Busy stays on while loads are still running: two refreshes give a count of 2, the first
		// result drops it to 1 and keeps busy, and the second drops it to 0 and clears it.
		activity.setBusy(activity.pendingLoads > 0);
    }
}
