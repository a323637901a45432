/*
 * Drives one contacts tab. A subclass supplies the title, the icons and a source from
 * createFabAction, and this class binds that source to the list, the extended floating button, the
 * empty text, and the tab and bottom-navigation badges. reload replaces the source and its
 * debounced visibility subscription, then refreshes each of these parts in turn. Scroll-idle
 * events recompute whether the button is extended. release detaches listeners, disposes the
 * subscription and stops the source, and the holder is not used after that.
 */
package com.seldezo.ui;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.navigation.NavigationBarView;
import com.ibnux.banten.R;

import app.chat.ListenerAdapter;
import app.dialogs.ActivityAlert;

import io.reactivex.rxjava3.disposables.CompositeDisposable;

import java.util.concurrent.TimeUnit;

/**
 * Base for one contacts tab: wires the list, the floating action button and the empty text to the
 * source from createFabAction, and keeps the tab and navigation badges in step.
 */
public abstract class ContactsTabHolder {

	public enum TabType {
		NONE,
		RECENT,
		USERS,
		CHANNELS;

		/**
		 * Maps 1, 2 and 3 to RECENT, USERS and CHANNELS; any other value, such as 0, 4 or a
		 * negative number, gives NONE.
		 */
		public static TabType fromIndex(int i) {
			if (i == 1) {
				return RECENT;
			}
			if (i == 2) {
				return USERS;
			}
			if (i == 3) {
				return CHANNELS;
			}
			return NONE;
		}

		/**
		 * These plain labels are also what the holder's own toString returns.
		 */
		@Override
		@NonNull
		public String toString() {
			switch (this) {
				case RECENT:
					return "Recents";
				case USERS:
					return "Users";
				case CHANNELS:
					return "Channels";
				default:
					return "None";
			}
		}
	}

	/**
	 * onFabAction runs before the list and FAB are looked up and before subclass fields are set, so
	 * overrides cannot use getListView yet (subclasses call createTopTabView). The layout must contain
	 * contacts_list, fabParent, fab and bottomShadow.
	 */
	@SuppressLint("InflateParams")
	public ContactsTabHolder(
		TabType type,
		@NonNull View view,
		@NonNull Activity activity,
		boolean isLastTab
	) {
		this.activity = activity;
		this.type = type;
		this.view = view;
		onFabAction();
		headerView = null;
		listView = view.findViewById(R.id.contacts_list);
		fabParent = view.findViewById(R.id.fabParent);
		fab = fabParent.findViewById(R.id.fab);
		View shadow = view.findViewById(R.id.bottomShadow);
		// Only the last tab shows the bottom shadow; on the others GONE removes it from layout.
		shadow.setVisibility(isLastTab ? View.VISIBLE : View.GONE);
		fab.setIcon(getFabIcon());
		fab.setOnClickListener(new MenuClickListener(this, 1));

		// The empty text starts hidden with an empty content description; updateEmptyView later
		// sets its text and its click handling.
		TextView empty = getEmptyView();
		if (empty != null) {
			empty.setVisibility(View.GONE);
			empty.setContentDescription("");
		}
		View header = this.headerView;
		if ((header != null) && (listView != null)) {
			listView.addHeader(header);
		}

		// Extend or shrink is recalculated only when scrolling settles, not on every scroll frame.
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					updateFabState();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});
		// No source exists yet, so this hides the button unless it is already GONE.
		updateFabVisibility();
	}

	private final TabType type;

	public final TabType getType() {
		return type;
	}

	private ListViewEx listView;

	public final ListViewEx getListView() {
		return listView;
	}

	ViewPagerTabView tabView;

	@Nullable
	public final ViewPagerTabView getTabView() {
		return tabView;
	}

	private LinearLayoutEx fabParent;

	private ExtendedFloatingActionButton fab;

	/**
	 * The current source from createFabAction. It is null until the first reload, is replaced by
	 * each reload, and is stopped and cleared by release.
	 */
	@Nullable
	private ActivityAlert contacts;

	private View headerView;

	private View view;

	public final View getView() {
		return view;
	}

	private MenuItem menuItem;

	/**
	 * Backs isDirty and setDirty; it starts true and release sets it back to true.
	 */
	private boolean enabled = true;

	public final boolean isDirty() {
		return enabled;
	}

	public final void setDirty(boolean value) {
		enabled = value;
	}

	@Nullable
	private Activity activity;

	@Nullable
	abstract void onFabAction();

	@Nullable
	abstract String getEmptyText(boolean isReady);

	@Nullable
	abstract Drawable getIcon();

	@Nullable
	abstract Drawable getFabIcon();

	@Nullable
	abstract ViewPagerTabView createTopTabView();

	@Nullable
	abstract BottomNavigationView getBottomNav();

	@Nullable
	abstract ActivityAlert createFabAction();

	abstract boolean isLandscape();

	@NonNull
	abstract String getTitle();

	abstract int getTabIndex();

	@Override
	@NonNull
	public final String toString() {
		return type.toString();
	}

	public final void setMenuItem(@NonNull MenuItem item) {
		menuItem = item;
	}

	/**
	 * Attaches the current source to the activity. Does nothing before a reload has produced a
	 * source or after release has cleared the activity.
	 */
	public static void pingActivity(ContactsTabHolder tab) {
		ActivityAlert contacts = tab.contacts;
		Activity activity = tab.activity;
		if ((contacts == null) || (activity == null)) {
			return;
		}
		contacts.attach(activity);
	}

	public static void pingActivityChanged(ContactsTabHolder tab) {
		ActivityAlert contacts = tab.contacts;
		Activity activity = tab.activity;
		if ((contacts == null) || (activity == null)) {
			return;
		}
		contacts.attach(activity);
	}

	/**
	 * Visibility follows the source being present and enabled. The method returns early when
	 * visibility is unchanged, so updateFabState runs only when the button switches to VISIBLE.
	 */
	public final void updateFabVisibility() {
		if (fab == null) {
			return;
		}

		boolean enabled = (contacts != null) && contacts.isEnabled();
		int visibility = (enabled ? View.VISIBLE : View.GONE);
		if (visibility == fab.getVisibility()) {
			return;
		}

		fab.setVisibility(visibility);
		if (enabled) {
			updateFabState();
		}
	}

	public final void updateHeaderText() {
		View headerView = this.headerView;
		if (headerView == null) {
			return;
		}
		TextView tv = headerView.findViewById(R.id.text);
		tv.setText(getTitle());
	}

	/**
	 * The emergency flag counts as one extra item. Count 0 with the flag sets the tab flag and a
	 * badge of 1, and count 3 with it shows 4. Count 0 without it hides an existing badge and
	 * resets its number; getBadge is used so that no badge is created just to hide it.
	 */
	public final void updateTabBadge(int count, boolean forEmergencyIfPresent, boolean isSelected) {
		ViewPagerTabView tabView = this.tabView;
		if (tabView != null) {
			tabView.setFlagVisible(count > 0 || forEmergencyIfPresent, isSelected);
		}

		NavigationBarView navigationView = getBottomNav();
		if (navigationView != null) {
			int tabIndex = getTabIndex();
			if (forEmergencyIfPresent) {
				count++;
			}
			if (count < 1) {
				BadgeDrawable badge = navigationView.getBadge(tabIndex);
				if (badge != null) {
					badge.setVisible(false);
					badge.setNumber(0);
				}
			} else {
				BadgeDrawable badge = navigationView.getOrCreateBadge(tabIndex);
				// The offset is set on every update, since getOrCreateBadge can return a newly
				// created badge.
				badge.setVerticalOffset(UiUtils.getDimensionPixelSize(R.dimen.contacts_tab_badge_top_margin));
				badge.setNumber(count);
				badge.setVisible(true);
			}
		}
	}

	/**
	 * Pushes getTitle to both the top tab and the menu item, skipping whichever one is not set;
	 * the tab also receives the landscape flag.
	 */
	public final void refreshTitles() {
		ViewPagerTabView tabView = this.tabView;
		if (tabView != null) {
			tabView.setIconText(getTitle(), isLandscape());
		}

		MenuItem menuItem = this.menuItem;
		if (menuItem != null) {
			menuItem.setTitle(getTitle());
		}
	}

	public final LinearLayoutEx getFabParent() {
		return fabParent;
	}

	/**
	 * Returns null after release, because view is cleared then; updateEmptyView relies on this
	 * check.
	 */
	public final TextView getEmptyView() {
		View view = this.view;
		if (view == null) {
			return null;
		}
		return (TextView)view.findViewById(R.id.contacts_empty);
	}

	@Nullable
	private CompositeDisposable disposables;

	/**
	 * Order matters. The old subscription is disposed before the old source is stopped, so no late
	 * visibility event from it reaches this holder. Then the new source is subscribed, and all
	 * four UI parts are refreshed against it.
	 */
	public final void reload() {
		if (disposables != null) {
			disposables.dispose();
			disposables = null;
		}

		ActivityAlert contacts = this.contacts;
		if (contacts != null) {
			contacts.stop();
		}

		// createFabAction may return null; then no subscription is made.
		this.contacts = contacts = createFabAction();
		if (contacts != null) {
			disposables = new CompositeDisposable();
			// Visibility changes arriving within 50 ms of each other collapse into the last one,
			// and repeats of the same value are dropped. Delivery happens on the Android main
			// thread, so the listener can touch views.
			disposables.add(contacts.getVisibilitySubject()
				.debounce(50L, TimeUnit.MILLISECONDS)
				.distinctUntilChanged()
				.observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
				.subscribe(new ListenerAdapter(this, 2)));
		}

		updateFabVisibility();
		updateFabText();
		updateFabState();
		updateEmptyView();
	}

	/**
	 * Ends the holder's use: views, source and subscription are dropped and the dirty flag goes back to
	 * true.
	 */
	public final void release() {
		activity = null;
		// The list is recycled before its reference is dropped. Release must run only once,
		// because listView and fab are dereferenced below without null checks.
		ContactRowBinder.recycleListView(listView);
		view = null;
		tabView = null;
		if (fabParent != null) {
			fabParent.setSizeEvents(null);
		}
		listView.setOnScrollListener(null);
		listView = null;
		fabParent = null;
		fab.setOnClickListener(null);
		fab = null;
		headerView = null;
		enabled = true;

		if (disposables != null) {
			disposables.dispose();
			disposables = null;
		}

		if (contacts != null) {
			contacts.stop();
			contacts = null;
		}

		activity = null;
	}

	/**
	 * The text depends on whether the source is showing. Only when it is does the text become
	 * clickable and get a click listener; otherwise both are removed.
	 */
	public final void updateEmptyView() {
		TextView view = getEmptyView();
		if (view == null) {
			return;
		}

		boolean ready = (contacts != null) && contacts.isShowing();
		view.setText(getEmptyText(ready));

		if (ready) {
			view.setOnClickListener(new AddAccountClickListener(this, 1));
		} else {
			view.setOnClickListener(null);
		}
		view.setClickable(ready);
	}

	/**
	 * Extends the button only while the source is pending and the list is scrolled to within the
	 * last two positions. For example, with 20 items a last visible position of 18 extends it and
	 * 17 shrinks it.
	 */
	public final void updateFabState() {
		if (fab == null) {
			return;
		}

		AdapterView listView = this.listView;
		boolean assumeVisible = (contacts != null) && contacts.isPending()
			&& (listView != null)
			&& (listView.getLastVisiblePosition() >= listView.getCount() - 2);
		if (assumeVisible) {
			fab.extend();
		} else {
			fab.shrink();
		}
	}

	/**
	 * The label and its accessibility description both come from the source's getAlertId, and both
	 * become null when there is no source.
	 */
	public final void updateFabText() {
		if (fab == null) {
			return;
		}

		String text = (contacts != null) ? contacts.getAlertId() : null;
		fab.setContentDescription(text);
		fab.setText(text);
	}
}
