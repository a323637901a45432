/*
 * Defines the Recents page of the home tab pager. It supplies the page's localized title, a single
 * empty-list text, its icon, its bottom-navigation menu id, and a floating action button that
 * creates an ad-hoc action for a logged-in user. The RECENT type given to the base class is what
 * HomeTabsPage matches when it loads recents and shows their badge. Layout choices come from the
 * owning page, whose bottom-tab flag must already be set, because the constructor builds the top
 * tab view at once.
 */
package com.seldezo.ui;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.ibnux.banten.R;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import app.chat.SessionManager;
import app.core2.AppState;
import app.dialogs.ActivityAlert;
import app.icons.IconTint;
import app.icons.Icons;

final class RecentsTab extends ContactsTabHolder {
	final HomeTabsPage page;

	RecentsTab(HomeTabsPage page, @NonNull View element,
		@NonNull Activity activity, boolean bottomNav) {

		super(TabType.RECENT, element, activity, bottomNav);
		this.page = page;
		// Null with bottom tabs; otherwise HomeTabsPage.createTabView hands this view to the top
		// strip.
		tabView = createTopTabView();
	}

	@Override
	public @NonNull String getTitle() {
		return AppState.getLanguageManager().lookupString("recents");
	}

	@Override
	public @NonNull String getEmptyText(boolean list) {
		// Unlike the Users and Channels tabs, this ignores the list flag.
		return AppState.getLanguageManager().lookupString("recents_empty");
	}

	@Override
	public @Nullable Drawable getIcon() {
		return HomeTabsPage.getTabIcon(page, "ic_recents");
	}

	@Override
	public int getTabIndex() {
		return R.id.menu_recents;
	}

	@Override
	public boolean isLandscape()  {
		SeldezoActivityBase activity = page.activity;
		return (activity != null) && !activity.isPortrait();
	}

	@Override
	public @Nullable BottomNavigationView getBottomNav() {
		return HomeTabsPage.getBottomNav(page);
	}

	@Override
	public @Nullable ViewPagerTabView createTopTabView() {
		if (!HomeTabsPage.hasBottomTabs(page))
			return (ViewPagerTabView)LayoutInflater.from(page.activity)
				.inflate(R.layout.contacts_tab_top, null);

		return null;
	}

	@Override
	public @Nullable ActivityAlert createFabAction() {
		SessionManager session = AppState.getClient();
		// Being logged in is the only condition; unlike the other tabs, no plug-in alert is
		// involved.
		if ((session != null) && session.getCurrentUser().isLoggedIn())
			return new AdhocCreateAction();

		return null;
	}

	@Override
	public @Nullable Drawable getFabIcon() {
		return Icons.getDrawableForStyle("ic_new_adhoc_lg", IconTint.WHITE);
	}

	@Override
	@Nullable
	public void onFabAction() {
	}
}
