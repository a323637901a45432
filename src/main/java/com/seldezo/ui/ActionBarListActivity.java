/*
 * Base for activities built around a single ListViewEx. ensureLayout inflates the layout lazily,
 * and onContentChanged binds the list, empty view and click listener. When the content changes
 * again, the stored adapter is attached to the new list. A posted runnable offers focus to the
 * list after the content is set.
 */
package com.seldezo.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ibnux.banten.R;

import app.chat.Log2;

import androidx.annotation.NonNull;

/**
 * Basic {@code ListView} activity.
 */
public abstract class ActionBarListActivity extends SeldezoActivity {
	public final static int NO_RESULT = 0;

	/** Main list view. */
	protected ListViewEx listView;

	/** List adapter. */
	protected ItemListAdapter listAdapter;

	/** Empty view. */
	protected TextView emptyView;

	/**
	 * Main-thread handler for the focus runnable; onDestroy removes pending posts so the runnable
	 * does not run against a destroyed list.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());
	private boolean contentReady = false;
	private Runnable focusRunnable = new Runnable() {
		@Override
		public void run() {
			listView.focusableViewAvailable(listView);
		}
	};
	private ListItemClickListener itemClickListener = new ListItemClickListener(this);

	private void ensureLayout() {
		// listView is assigned in onContentChanged, so a non-null value means the content already
		// exists.
		if (this.listView != null) {
			return;
		}

		try {
			setContentView(R.layout.activity_list);
		} catch (Throwable ex) {
			Log2.logException("Can't start a list activity", ex);
			// A failed inflation closes the activity, and callers then still get a null list view.
			finish();
		}
	}

	/**
	 * Returns list view.
	 * @return The list view.
	 */
	public final ListViewEx getListView() {
		ensureLayout();
		return this.listView;
	}

	/**
	 * Sets the list adapter for this activity.
	 *
	 * @param adapter New adapter.
	 */
	public final void setListAdapter(ItemListAdapter adapter) {
		// The adapter is stored even if the list is missing, so it can be attached on a later
		// content change.
		synchronized (this) {
			ensureLayout();
			this.listAdapter = adapter;
			if (listView != null) {
				listView.setAdapter(adapter);
			}
		}
	}

	@Override
	public final void onContentChanged() {
		super.onContentChanged();
		listView = (ListViewEx) findViewById(android.R.id.list);
		emptyView = (TextView) findViewById(android.R.id.text1);
		// Subclass layouts must provide android.R.id.list; without it the content change fails
		// hard.
		if (listView == null) {
			throw new RuntimeException("Your content must have a ListView whose id attribute is 'android.R.id.list'");
		}
		if (emptyView != null) {
			listView.setEmptyView(emptyView);
		}
		listView.setOnItemClickListener(itemClickListener);
		// The first call only marks the content as ready; later content changes attach the stored
		// adapter to the new list view.
		if (contentReady) {
			setListAdapter(listAdapter);
		}
		handler.post(focusRunnable);
		contentReady = true;
	}

	@Override
	protected void onDestroy() {
		handler.removeCallbacks(focusRunnable);
		super.onDestroy();
	}

	@Override
	protected final void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
		// The content is created before the superclass restores view state, so the list exists to
		// receive that state.
		ensureLayout();
		super.onRestoreInstanceState(savedInstanceState);
	}

	protected void onListItemClick(ListView l, View v, int position, long id) {
	}
}
