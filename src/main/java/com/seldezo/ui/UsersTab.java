/*
 * Defines the Users page of the home tab pager. It supplies the page's localized title and
 * empty-list texts, its icon, its bottom-navigation menu id, and the floating action button. The
 * USERS type given to the base class is what HomeTabsPage matches for user loads, searches, the
 * invite entry and the users badge. The constructor builds the top tab view at once, so the owning
 * page's bottom-tab flag must already be set.
 */
package com.seldezo.ui;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.ibnux.banten.R;
import com.seldezo.platform.plugins.PlugInServices;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import app.chat.SessionManager;
import app.core2.AppState;
import app.dialogs.ActivityAlert;
import app.icons.IconTint;
import app.icons.Icons;

final class UsersTab extends ContactsTabHolder {
	final HomeTabsPage page;

	UsersTab(HomeTabsPage page, @NonNull View element,
		@NonNull Activity activity, boolean bottomNav) {

		super(TabType.USERS, element, activity, bottomNav);
		this.page = page;
		// Null with bottom tabs; otherwise the top strip gets this view through
		// HomeTabsPage.createTabView.
		tabView = createTopTabView();
	}

	@Override
	public @NonNull String getTitle() {
		return AppState.getLanguageManager().lookupString("contacts_users");
	}

	@Override
	public @NonNull String getEmptyText(boolean list) {
		return AppState.getLanguageManager().lookupString(list ? "contacts_empty" : "contacts_empty_simple");
	}

	@Override
	public @Nullable Drawable getIcon() {
		return HomeTabsPage.getTabIcon(page, "ic_person");
	}

	@Override
	public int getTabIndex() {
		return R.id.menu_users;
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
		if ((session != null) && session.getCurrentUser().isLoggedIn()) {
			// Before isSignedIn2 is true the button adds a user; afterwards it shows the plug-in
			// manager's active alert, which may be null.
			if (!session.isSignedIn2())
				return new AddUserAction();
			// Unlike the Channels tab, this uses the active alert rather than the pending one,
			// without a cast.
			return PlugInServices.getManager().getActiveAlert();
		}

		return null;
	}

	@Override
	public @Nullable Drawable getFabIcon() {
		return Icons.getDrawableForStyle("ic_add_users_lg", IconTint.WHITE);
	}

	@Override
	@Nullable
	public void onFabAction() {
	}
}
