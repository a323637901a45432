/*
 * Hosts a contact search screen: subclasses build the views in initActivity, and this class wires
 * the search field, search button, list styling and page flipping around them. Text edits reset
 * the remembered query and the results, while searchFor, reached directly or through
 * handleMessage, hides the keyboard and calls the subclass's performSearch. setSearching keeps the
 * busy flag and progress display on the thread that ran onCreate. onDestroy nulls the view fields,
 * so every method that touches them checks for null first.
 */
package com.seldezo.ui;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import com.ibnux.banten.R;
import app.chat.Log2;
import app.core2.AppState;
import app.core2.ImageUtils;
import threading.CameraHandler;
import events.Event;
import threading.ThreadUtils;
import threading.UiThreadHost;
import app.icons.Icons;

public abstract class AddContactActivity extends SeldezoActivity implements UiThreadHost {
	public static final int defaultFlag = 0;

	private long uiThreadId;
	private CameraHandler handler;
	boolean autoFocus;

	ImageButton searchButton;
	ViewFlipper flipper;
	ClearButtonEditText searchField;
	ListViewEx resultsList;
	String lastQuery = "";
	private boolean searching = false;

	/**
	 * Reapplies the shared divider and overscroll settings. It saves the first visible row and
	 * selects it again after the divider change, so the list keeps its place.
	 */
	private void applyListStyle() {
		ListViewEx l = resultsList;
		if (l == null) {
			return;
		}
		Drawable d = SeldezoBaseApplication.getInstance().getListDivider(false, false);
		int h = SeldezoBaseApplication.getListDividerHeight();
		int pos = l.getFirstVisiblePosition();
		l.setDivider(d);
		l.setDividerHeight(h);
		l.setSelection(pos);
		l.setBaseTopOverscroll(SeldezoBaseApplication.getTopOverscroll(!isPortrait()));
		l.setBaseBottomOverscroll(SeldezoBaseApplication.getBottomOverscroll(!isPortrait()));
	}

	/**
	 * Does nothing when the flipper is gone or the requested child is already showing. Any failure
	 * while loading the fade animations falls back to switching with no animation.
	 */
	protected final void setDisplayedPage(boolean animate, int displayedChild) {
		ViewFlipper f = flipper;
		if (f == null) {
			return;
		}
		if (displayedChild == f.getDisplayedChild()) {
			return;
		}
		Animation inAnimation = null;
		Animation outAnimation = null;
		if (animate) {
			try {
				inAnimation = AnimationUtils.loadAnimation(this, R.anim.ani_in_fade);
				outAnimation = AnimationUtils.loadAnimation(this, R.anim.ani_out_fade);
				// Both fades run for 200 ms.
				long l = (long)200;
				inAnimation.setDuration(l);
				outAnimation.setDuration(l);
				inAnimation.setInterpolator(new DecelerateInterpolator());
				outAnimation.setInterpolator(new DecelerateInterpolator());
			} catch (Throwable ignored) {
				inAnimation = null;
				outAnimation = null;
			}
		}
		flipper.setInAnimation(inAnimation);
		flipper.setOutAnimation(outAnimation);
		flipper.setDisplayedChild(displayedChild);
	}

	@Override
	public void handleMessage(Message message) {
		// Only messages with what equal to 1 and a String payload start a search, and only while
		// the activity is alive.
		if (message.what != 1 || !isAlive()) {
			return;
		}
		Object obj = message.obj;
		if (obj instanceof String) {
			searchFor((String)obj);
		}
	}

	protected final void searchFor(@NonNull String query) {
		// Skips the query while a search is running or when it matches the last query ignoring
		// case. For example, with lastQuery "Bob", the query "bob" is ignored. A null lastQuery is
		// compared as "".
		if (searching || query.equalsIgnoreCase((lastQuery != null) ? lastQuery : "")) {
			return;
		}
		KeyboardUtils.hideKeyboard(this);
		lastQuery = query;
		performSearch(query);
	}

	protected final void setSearching(boolean value) {
		// uiThreadId is recorded in onCreate. Calls from any other thread are handed to
		// runOnUiThread, so the flag and the progress views are only changed here.
		if (uiThreadId != Thread.currentThread().getId()) {
			runOnUiThread(new ActivityFlagRunnable(this, value, 0));
			return;
		}
		searching = value;
		if (value) {
			showProgress(AppState.getLanguageManager().lookupString("searching"));
		}
		else hideProgress();
	}

	protected final void restartSearch() {
		if(flipper == null) return;
		resetSearchState();
		updateFilter(true);
		setSearching(false);
	}

	@Override
	public void showItem(@NonNull Event i) {
		super.showItem(i);
		if (flipper == null) {
			return;
		}
		switch (i.getType()) {
		// For event type 69, old rows are recycled before the search restarts and the list style
		// is reapplied.
		case 69:
			ContactRowBinder.recycleListView(resultsList);
			restartSearch();
			applyListStyle();
			break;
		}
	}
		
	@Override
	protected final void onOrientationChanged2()
	{
		ContactRowBinder.recycleListView(resultsList);
		applyListStyle();
		showInitialContent();
	}

	@Override
	public final void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		// Must be captured before anything calls setSearching.
		uiThreadId = Thread.currentThread().getId();
		try {
			// initActivity must assign searchField and searchButton, because they are dereferenced
			// below without checks. autoFocus is true only when restoreDialog returns false.
			initActivity(bundle);
			autoFocus = !restoreDialog(bundle);
		}
		catch(Throwable t) {
			Log2.logException("Can't start the add contact activity", t);
			finish();
			return;
		}
		handler = new CameraHandler(this);
		searchField.setClearButtonDrawable(Icons.getDrawable("ic_clear_text"));
		searchField.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				if(searchButton == null) return;
				String q;
				if(s != null) {
					// The text is trimmed, so "  ann " becomes "ann", and it is then compared with
					// lastQuery ignoring case.
					q = s.toString().trim();
				}
				else {
					q = null;
				}
				if(q == null || q.equalsIgnoreCase(lastQuery)) {
					return;
				}
				if(q.equals("")) {
					clearResults();
				}
				updateFilter(true);
				ListViewEx rl = resultsList;
				if(rl != null) {
					rl.setAdapter(null);
				}
				// Clearing lastQuery means a later searchFor with the same text is no longer
				// treated as a repeat.
				lastQuery = null;
				updateFilter(true);
				// The search button's enabled and focusable states follow ImageUtils.isEmpty on
				// the trimmed text.
				boolean enabled = !ImageUtils.isEmpty(q);
				searchButton.setEnabled(enabled);
				searchButton.setFocusable(enabled);
				onQueryChanged(q);
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});
		searchField.setOnFocusChangeListener(new AddContactFocusListener(this));
		searchField.setOnEditorActionListener(new AddContactEditorListener(this));
		searchButton.setOnClickListener(new ActionClickListener(this, 0));
		Icons.setDrawable(searchButton, "ic_search");
		// The button stays disabled until the first text change enables it.
		searchButton.setEnabled(false);
		searchButton.setFocusable(false);
		searchButton.setVisibility(View.VISIBLE);
		updateFilter(false);
		onLoaded();
		applyListStyle();
		if(autoFocus) {
			searchField.requestFocus();
			searchField.postDelayed(new DispatchRunnable6(this, 0), 100);
		}
	}

	@Override
	public final void onDestroy() {
		super.onDestroy();
		unregisterListeners();
		ContactRowBinder.recycleListView(resultsList);
		// Nulling the views here is what the null guards in the other methods protect against.
		flipper = null;
		resultsList = null;
		searchField = null;
		searchButton = null;
		if(handler != null) {
			// Drops pending messages with what 1, the only kind handleMessage acts on.
			handler.removeMessages(1);
		}
		releaseResources();
	}

	protected abstract void releaseResources();

	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return false;
	}

	@Override
	public final void onPause() {
		super.onPause();
		if (isFinishing()) {
			KeyboardUtils.hideKeyboard(this);
		}
	}

	public final void postRunnable(Runnable runnable) {
		ThreadUtils.runOnUiThread(this, runnable);
	}

	protected abstract void initActivity(Bundle bundle);
	protected abstract void unregisterListeners();
	protected abstract void resetSearchState();
	protected abstract void performSearch(String query);
	protected abstract void showInitialContent();

	/**
	 * clearResults, onQueryChanged and updateFilter are empty defaults for package-level
	 * subclasses to override.
	 */
	void clearResults() {
	}

	void onQueryChanged(String query) {
	}

	void updateFilter(boolean b) {
	}

}
