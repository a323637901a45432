/*
 * Presents the home screen as a ViewPager of three list pages, Recents, Users and Channels, each a
 * ContactsTabHolder in a fixed-order list whose index is also the pager position. The constructor
 * builds the pages, the pager adapter, either a bottom navigation bar or a top tab strip, the list
 * click handlers and the setting listeners, then picks the first tab. Status events, setting
 * changes, search queries and the recents timer mark pages dirty. Unforced loads then run only for
 * the current tab and only while both the paused and finished flags are set. Tab badges are
 * recomputed separately, the recents one through a delayed handler message; Rx subscriptions live
 * from onResume to onPause, and dispose tears everything down.
 */
package com.seldezo.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.ibnux.banten.R;
import com.seldezo.platform.plugins.PlugInManager;
import com.seldezo.platform.plugins.PlugInServices;
import com.seldezo.ui.viewpager.ViewPagerTitleStrip;

import io.reactivex.rxjava3.disposables.CompositeDisposable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import accounts.Account2;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import app.channel.Channel2;
import app.channel.ChatEntry;
import contacts.ContactList;
import app.chat.AppServices;
import app.chat.SessionManager;
import app.contacts.model.Contact;
import app.contacts.model.ContactBase;
import app.core2.AppState;
import app.core2.FeatureFlags;
import app.core2.ImageUtils;
import app.core2.TimerManager;
import threading.CameraHandler;
import events.Event;
import threading.ThreadUtils;
import threading.UiThreadHost;
import favorites.FavoritesFacade;
import app.guard.GuardedRunner;
import app.icons.FileNode;
import app.icons.IconTint;
import app.icons.Icons;
import app.messages.ChatItem;
import app.messages.RecentsManager;
import io.reactivex.rxjava3.core.Observable;
import app.request.BinaryPayload;
import app.request.RecipientSet;
import app.request.SortableRequest;
import app.valvato.MediaQueue;
import app.valvato.PlugInHandler;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import app.settings2.AppSettings;
import app.settings2.SettingEntry;
import team.TeamAdminActions;
import app.ui.AccountSettings;
import app.ui.AppGlobals;
import app.ui.ScreenId;
import app.util2.BooleanHolder;
import app.util2.Counter;
import app.util2.DelegatingViewFactory;
import app.util2.StringUtils;
import app.language.TextFormatter;
import view.events.SizeListener;

/**
 * A view presenter for the channels ("home") screen
 * with tabs ("pages") such as Recents, Users, and Channels.
 */
public final class HomeTabsPage extends ActivityPanel
	implements UiThreadHost, Clickify.Span.ClickListener, RecentItemListener, ActionBarController.SearchState, RecentsUpdateTimer.RecentsListener, SizeListener, ViewPagerTitleStrip.TabViewFactory {
	/**
	 * Read once in the constructor before any tab exists, because each tab's constructor asks
	 * hasBottomTabs whether to inflate a top tab view. It also chooses between the bottom
	 * navigation bar and the top strip.
	 */
	private final boolean bottomTabs;
	/**
	 * Fixed order Recents, Users, Channels; a tab's index here is its pager position and what
	 * indexOfTab returns. Emptied by dispose, after which every tab lookup yields null or -1.
	 */
	final private ArrayList<ContactsTabHolder> pages = new ArrayList<ContactsTabHolder>();
	private ViewPager viewPager;
	private ViewPagerTitleStrip topTabStrip;
	private BottomNavigationView bottomNav;
	private PagerAdapter pagerAdapter;
	/**
	 * One runner per list: each load closes that list's previous runner before creating a new one,
	 * and dispose closes all three.
	 */
	private @Nullable GuardedRunner recentsSearch;
	private @Nullable GuardedRunner usersSearch;
	private @Nullable GuardedRunner channelsSearch;
	/**
	 * Matters only during construction: selectInitialTab reads it and the constructor then nulls
	 * it, so later calls from status events fall back to the default tab choice.
	 */
	private Bundle savedState;
	/**
	 * Application-wide recents timer; this page registers as its callback, feeds it the active
	 * recent contact through updateActiveItem and clears it on dispose.
	 */
	private final @NonNull RecentsUpdateTimer appEvents;
	/**
	 * Posts the delayed recents badge message that handleMessage handles; dispose nulls it, so
	 * updateRecents stops posting.
	 */
	private CameraHandler handler;
	/**
	 * Created in onResume and disposed in onPause, so the Rx subscriptions only run between the
	 * two.
	 */
	private @Nullable CompositeDisposable disposables;
	private final @NonNull TeamAdminActions callback;
	/**
	 * Four setting entries whose listeners are added in the constructor and released in dispose.
	 * The recents entry also decides whether loadRecents copies the pictures of visible rows into
	 * the message store cache.
	 */
	private SettingEntry<Boolean> recentsLiveData;
	private SettingEntry<Boolean> usersLiveData;
	private SettingEntry<Boolean> channelsLiveData;
	private SettingEntry<Boolean> statusLiveData;
	/**
	 * Last screen sent to the logger, so trackScreen logs a tab only once per change. onPause and
	 * onDeselected reset it to NONE so that the next showing logs again.
	 */
	private ContactsTabHolder.TabType lastScreen = ContactsTabHolder.TabType.NONE;

	@SuppressLint("InflateParams")
	public HomeTabsPage(MainActivity contacts, ViewGroup view, @NonNull SessionManager sessionManager, Bundle savedState, @NonNull TeamAdminActions callback) {
		super(contacts, view, sessionManager);
		this.savedState = savedState;
		this.callback = callback;

		handler = new CameraHandler(this);
		// Registers this page for recents timer updates, which arrive through onRecentsUpdate.
		appEvents = SeldezoBaseApplication.getInstance().getRecentsTimer();
		appEvents.setCallback(this);
		bottomTabs = FeatureFlags.getInstance().isBottomTabsEnabled();
		LayoutInflater inflater = contacts.getLayoutInflater();

		// Recents
		View page = inflater.inflate(R.layout.contacts_page, null);
		ContactsTabHolder tab = new RecentsTab(this, page, contacts, bottomTabs);
		ListViewEx recents = tab.getListView();
		pages.add(tab);

		// Users
		page = inflater.inflate(R.layout.contacts_page, null);
		DelegatingViewFactory.INSTANCE.applyLanguage(page, AppState.getLanguageManager());
		tab = new UsersTab(this, page, contacts, bottomTabs);
		ListViewEx users = tab.getListView();
		pages.add(tab);

		// Channels
		page = inflater.inflate(R.layout.contacts_page, null);
		tab = new ChannelsTab(this, page, contacts, bottomTabs);
		ListViewEx channels = tab.getListView();
		pages.add(tab);

		// Each tab's FAB container reports size changes to onSizeChanged, which turns the reported
		// size into that tab's list bottom overscroll.
		tab = pages.get(0);
		tab.getFabParent().setSizeEvents(this);
		tab = pages.get(1);
		tab.getFabParent().setSizeEvents(this);
		tab = pages.get(2);
		tab.getFabParent().setSizeEvents(this);

		viewPager = (ViewPager)view.findViewById(R.id.Pager);
		// The adapter uses the tab holder itself as the page key: instantiateItem attaches the
		// tab's view and returns the holder, and isViewFromObject compares against that holder's
		// view.
		pagerAdapter = new PagerAdapter() {
			@Override
			public int getCount() {
				return pages.size();
			}

			@Override
			public boolean isViewFromObject(@NonNull View view, @NonNull Object obj) {
				return (view == ((ContactsTabHolder) obj).getView());
			}

			// Returns the tab's current index, or POSITION_UNCHANGED for an object no longer in
			// the list, so the pager keeps such a page instead of removing it.
			@Override
			public int getItemPosition(@NonNull Object obj) {
				for (int i = 0; i < pages.size(); i++) {
					if (obj == pages.get(i))
						return i;
				}

				return PagerAdapter.POSITION_UNCHANGED;
			}

			@Override
			public CharSequence getPageTitle(int position) {
				if ((position >= 0) && (position < pages.size()))
					return pages.get(position).getTitle();

				return null;
			}

			@Override
			public @NonNull Object instantiateItem(@NonNull ViewGroup container, int position) {
				ContactsTabHolder tab = pages.get(position);
				container.addView(tab.getView());
				return tab;
			}

			@Override
			public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object obj) {
				container.removeView(((ContactsTabHolder)obj).getView());
			}
		};
		viewPager.setAdapter(pagerAdapter);
		// A limit far above the three pages keeps every page instantiated, so switching tabs does
		// not destroy a list view.
		viewPager.setOffscreenPageLimit(100);
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@SuppressLint("InlinedApi")
			@Override
			public void onPageSelected(int position) {
				// Dispose nulls the adapter, so a late selection callback does nothing.
				if (pagerAdapter == null)
					return;
				// Closing the search first drops the previous tab's query and reloads that list
				// unfiltered before the new tab loads.
				closeSearch();

				if ((position >= 0) && (position < pages.size())) {
					ContactsTabHolder tab = pages.get(position);
					// Only the newly current tab loads, and unforced loads return unless the page
					// is dirty, so switching to a clean tab reuses its list. Any other type
					// returns before the menu, logging and accessibility updates.
					switch (tab.getType()) {
						case RECENT:
							loadRecents(false);
							break;
						case USERS:
							loadContacts(false, false);
							break;
						case CHANNELS:
							loadContacts(true, false);
							break;
						default:
							return;
					}

					updateActiveItem();
					contacts.refreshMenu();
					trackScreen();

					// The title, passed through toLowerCaseChars with null read as empty, becomes
					// the pager's content description, and a focus event announces it.
					String pageTitle;
					if (position < pagerAdapter.getCount()) {
						CharSequence s = pagerAdapter.getPageTitle(position);
						pageTitle = ImageUtils.toLowerCaseChars((s != null ? s : "").toString());
					} else {
						pageTitle = "";
					}
					viewPager.setContentDescription(pageTitle);
					viewPager.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);

					// Keeps the bottom bar in step when the page changed by swiping; the item is
					// found by the tab's menu id.
					if (bottomNav != null) {
						MenuItem item = bottomNav.getMenu().findItem(tab.getTabIndex());
						if (item != null)
							item.setChecked(true);
					}
				}
			}

			@Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
			@Override public void onPageScrollStateChanged(int i) {}
		});

		// Tab chrome is set up only when the activity, container and pager all exist; otherwise
		// neither bottomNav nor topTabStrip is assigned.
		SeldezoActivity zela = this.activity;
		if ((zela != null) && (container != null) && (viewPager != null)) {
			// Top or bottom tabs
			if (bottomTabs) {
				bottomNav = (BottomNavigationView)container.findViewById(R.id.BottomTabs);
				bottomNav.setVisibility(View.VISIBLE);
				bottomNav.setFocusable(false);
				bottomNav.setItemIconTintList(UiUtils.getThemeColorStateList(zela, R.attr.tabTextColor));

				// One untitled item per page, in page order, with the page's getTabIndex as item
				// id, so that onBottomTabSelected and onPageSelected can map between items and
				// pages.
				Menu menu = bottomNav.getMenu();
				for (ContactsTabHolder t : pages) {
					MenuItem item = menu.add(Menu.NONE, t.getTabIndex(), Menu.NONE, "");
					item.setIcon(t.getIcon());
					t.setMenuItem(item);
				}

				bottomNav.setOnItemSelectedListener(item -> onBottomTabSelected(this, item));
			} else {
				// The strip asks this page for each tab view through createTabView, which returns
				// the view each tab inflated for itself.
				topTabStrip = (ViewPagerTitleStrip)viewPager.findViewById(R.id.TopTabs);
				topTabStrip.setFocusable(false);
				topTabStrip.setTabCreateListener(this);
				topTabStrip.setViewPager(viewPager);
			}
		}

		// Item clicks
		ContactItemClickListener recentsClick = new ContactItemClickListener(sessionManager, contacts);
		ItemClickDispatcher icd = new ItemClickDispatcher(this, 0);
		PagerItemClickListener pagerItemClickListener = new PagerItemClickListener(this);
		ItemLongClickListener ilcl = new ItemLongClickListener(this);
		ListLongClickListener llcl = new ListLongClickListener(this, 0);

		recents.setOnItemClickListener(recentsClick);
		recents.setOnItemLongClickListener(ilcl);
		users.setOnItemClickListener(pagerItemClickListener);
		users.setOnItemLongClickListener(llcl);
		channels.setOnItemClickListener(icd);
		channels.setOnItemLongClickListener(llcl);

		// Initial badges, list styling and adapter reload run before the tab choice, and
		// selectInitialTab must run before savedState is cleared below.
		updateRecents(false);
		updateUsers(false);
		updateChannels(false);
		applyListStyle();
		resetAdapters();
		selectInitialTab();

		this.savedState = null;

		// Each setting change is delivered through its own callback object bound to this page and
		// the activity.
		final MainActivity activity = contacts;
		AppSettings s = AppState.getConfig();
		recentsLiveData = s.getRecentsFlag();
		recentsLiveData.addListener(new MainUiCallback(this, activity));

		usersLiveData = s.getUsersFlag();
		usersLiveData.addListener(new UiThreadCallback(this, activity));

		channelsLiveData = s.getChannelsFlag();
		channelsLiveData.addListener(new UiThreadPoster(this, activity));

		statusLiveData = s.getStatusFlag();
		statusLiveData.addListener(new ProfileUiPoster(this, activity));
	}

	/**
	 * Returns if there is no Recents tab. Otherwise it optionally marks Recents dirty and loads
	 * it, then posts message 2, which handleMessage turns into the recents badge 300 ms later.
	 * With no handler, as after dispose, only the load part runs.
	 */
	private void updateRecents(boolean loadList) {
		ContactsTabHolder.TabType t = ContactsTabHolder.TabType.RECENT;
		ContactsTabHolder tab = getTab(t);
		if (tab == null)
			return;

		if (loadList) {
			tab.setDirty(true);
			loadRecents(false);
		}

		if (handler != null)
			handler.sendMessageDelayed(handler.obtainMessage(2), 300);
	}

	/**
	 * Chooses the starting tab and force-loads all three lists. Nothing happens without a pager,
	 * or when the user is neither logged in nor set to always see contacts. A saved tab wins only
	 * if the same account is logged in and the saved ordinal maps to an existing tab.
	 */
	private void selectInitialTab() {
		if (viewPager == null)
			return;
		if (!presenter.isLoggedIn() && !presenter.isAlwaysShowContacts())
			return;

		ContactsTabHolder.TabType tabType = ContactsTabHolder.TabType.NONE;
		if (savedState != null) {
			Account2 a = presenter.getCurrentUser();
			if (a.isLoggedIn() && a.getId().equals(savedState.getString("account"))) {
				ContactsTabHolder.TabType t = ContactsTabHolder.TabType.fromIndex(savedState.getInt("screen", -1));
				if (getTab(t) != null)
					tabType = t;
			}
		}
		// Fallback order is Recents when the message store has items; otherwise Users when there
		// are users, or when the account setting is on with alerts and a connection; otherwise
		// Channels if any exist; otherwise Users. So Channels is picked only when every earlier
		// check fails.
		if (tabType == ContactsTabHolder.TabType.NONE) {
			 if (presenter.getMessageStore().hasAnyItems())
				 tabType = ContactsTabHolder.TabType.RECENT;
			 else {
				 ContactList conversation = presenter.getConversation();
				 AccountSettings s = AppGlobals.getAccountSettings();
				 if (conversation.hasUsers())
					 tabType = ContactsTabHolder.TabType.USERS;
				 else if (s.isEnabled() && conversation.hasAlerts() && presenter.isConnected())
					 tabType = ContactsTabHolder.TabType.USERS;
				 else if (conversation.hasChannels())
					 tabType = ContactsTabHolder.TabType.CHANNELS;
				 else
					 tabType = ContactsTabHolder.TabType.USERS;
			 }
		}
		// Forced contact loads ignore dirtiness, the current page and the two flags, but
		// loadRecents still proceeds only when Recents is the current page.
		loadRecents(true);
		loadContacts(false, true);
		loadContacts(true, true);

		// Not animated. Example: a Channels choice gives index 2, the third page added in the
		// constructor.
		int index = indexOfTab(tabType);
		viewPager.setCurrentItem(index, false);
	}

	/**
	 * Linear scan of pages; returns -1 when the type has no page, as for NONE or after dispose
	 * empties the list.
	 */
	private int indexOfTab(@NonNull ContactsTabHolder.TabType tab) {
		for (int i = 0; i < pages.size(); i++) {
			if (pages.get(i).getType() == tab)
				return i;
		}
		return -1;
	}

	/**
	 * Only marks the page dirty; the next load for that type does the work.
	 */
	private void invalidateTab(@NonNull ContactsTabHolder.TabType tab) {
		ContactsTabHolder p = getTab(tab);
		if (p == null)
			return;
		p.setDirty(true);
	}

	/**
	 * Resets the adapters of every page.
	 */
	private void resetAdapters() {
		for (ContactsTabHolder page : pages) {
			page.reload();
		}
	}

	/**
	 * Marks every page for reload and refreshes the lists.
	 */
	private void invalidateAll() {
		for (ContactsTabHolder page : pages) {
			page.setDirty(true);
		}

		// initialize loads at most the current page, so the other pages stay dirty until
		// onPageSelected loads them when they are selected.
		initialize();
	}

	/**
	 * Marks Recents dirty and tries an unforced load, which happens only when Recents is showing;
	 * otherwise the load waits until the tab is selected.
	 */
	private void invalidateRecents() {
		ContactsTabHolder.TabType c = ContactsTabHolder.TabType.RECENT;
		invalidateTab(c);
		loadRecents(false);
	}

	/**
	 * Logs the current tab as a screen view only while the paused flag is set, the pager exists
	 * and contacts are always shown, and only when it differs from lastScreen. A tab outside the
	 * three still updates lastScreen.
	 */
	private void trackScreen() {
		if (!paused || viewPager == null || !presenter.isAlwaysShowContacts())
			return;
		ContactsTabHolder.TabType screen = getCurrentTabType();
		if (lastScreen == screen)
			return;

		if (screen == ContactsTabHolder.TabType.RECENT)
			AppServices.getLogger().trackScreen("/Recents", null);
		else if (screen == ContactsTabHolder.TabType.USERS)
			AppServices.getLogger().trackScreen("/Contacts", null);
		else if (screen == ContactsTabHolder.TabType.CHANNELS)
			AppServices.getLogger().trackScreen("/Channels", null);

		lastScreen = screen;
	}

	/**
	 * Runs the channels navigation step, optionally reloads the list, then recomputes the Channels
	 * badge. A reload happens only when navigateNext returns false and loadList is set.
	 */
	private void updateChannels(boolean loadList) {
		SeldezoActivityBase activity = this.activity;
		ContactsTabHolder.TabType c = ContactsTabHolder.TabType.CHANNELS;
		ContactsTabHolder tab = getTab(c);
		if (activity == null || tab == null)
			return;

		BooleanHolder resetNavigation = new BooleanHolder();
		boolean result = ListNavigationHelper.navigateNext(tab.getListView(), activity.isNightMode(), resetNavigation);
		if (!result && loadList) {
			tab.setDirty(true);
			loadContacts(true, false);
		}

		int count;
		// When the navigation step set the reset flag while Channels is showing, the channels
		// badge is cleared and shown as 0. Otherwise the stored badge is shown for a logged-in
		// user with the badge setting on, and 0 in every other case.
		if ((resetNavigation.getFlag()) && (paused) && (getCurrentTabType() == c)) {
			presenter.getConversation().resetChannelsBadge();
			count = 0;
		} else {
			AppSettings settings = AppState.getConfig();
			if (presenter.isLoggedIn() && settings.getBadgeFlag().getValue().booleanValue())
				count = presenter.getConversation().getChannelsBadge();
			else
				count = 0;
		}
		// scroll is true only when both the paused and finished flags are set.
		boolean scroll = ((!paused) || (!finished)) ? false : true;
		tab.updateTabBadge(count, false, scroll);
	}

	/**
	 * direction becomes 1 only when navigatePrevious fails and loadList is set, so the reload test
	 * below reduces to: loadList, and either no invite entry was updated or navigation failed.
	 */
	private void updateUsers(boolean loadList) {
		int direction = 0;
		SeldezoActivityBase activity = this.activity;
		ContactsTabHolder.TabType t = ContactsTabHolder.TabType.USERS;
		ContactsTabHolder tab = getTab(t);
		if (activity == null || tab == null)
			return;

		BooleanHolder navResult = new BooleanHolder();
		boolean nav = ListNavigationHelper.navigatePrevious(tab.getListView(), activity.isNightMode(), navResult);
		if (!nav && loadList)
			direction = 1;

		boolean inviteShown = false;
		ListViewEx lv = tab.getListView();
		boolean night = activity.isNightMode();
		SessionManager session = AppState.getClient();
		if ((session != null) && AppState.getConfig().allowInviteCoworkersEntry().getValue().booleanValue() && (lv != null)) {
			ItemListAdapter adapter = AdapterUtils.getAdapterOf(lv);
			if (adapter != null) {
				// The address-book entry is looked for at position 0, or at position 1 when
				// position 0 holds some other non-null item.
				int pos = 0;
				Object obj = adapter.getItem(pos);
				if ((obj != null) && !(obj instanceof AddressBookItem)) {
					pos = 1;
					obj = adapter.getItem(pos);
				}
				if (obj instanceof AddressBookItem) {
					AddressBookItem item = (AddressBookItem) obj;
					int count = session.getCache().getAddressBookCount();
					if (count > 0) {
						item.setContactCount(count, night);

						// Rebinds the row in place only when it is on screen, at child index
						// position minus first visible plus header count. Example: entry at 1,
						// first visible 0 and one header view give child 2. Rebinding sets the
						// navigation flag, which changes the badge branch below.
						int first = lv.getFirstVisiblePosition();
						if (first <= pos) {
							int index = pos - first;
							View view = lv.getChildAt(index + lv.getHeaderViewsCount());
							if (view != null) {
								navResult.setFlag(true);
								item.bindRow(view, true);
							}
						}
						// Set once the entry is found with a positive count, whether or not its
						// row was visible.
						inviteShown = true;
					}
				}
			}
		}

		if ((!inviteShown && loadList) || (direction != 0)) {
			tab.setDirty(true);
			loadContacts(false, false);
		}

		MediaQueue cache = presenter.getCache();
		int u = 0;
		int channels = 0;
		// While Users is showing and the flag is set, the badge is pending plus playable counts.
		// Otherwise both need a logged-in user with the invite entry allowed, and pending also
		// needs the status setting. Example: pending 2, playable 3 and status setting off give a
		// badge of 3.
		if ((navResult.getFlag()) && (paused) && (getCurrentTabType() == t)) {
			u = cache.getPendingCount();
			channels = cache.getPlayableCount();
		} else {
			AppSettings s = AppState.getConfig();
			if (presenter.isLoggedIn() && s.allowInviteCoworkersEntry().getValue().booleanValue()) {
				if (s.getStatusFlag().getValue().booleanValue()) {
					u = cache.getPendingCount();
				}
				channels = cache.getPlayableCount();
			}
		}
		int uuc = u + channels;
		boolean scroll = ((!paused) || (!finished)) ? false : true;
		tab.updateTabBadge(uuc, false, scroll);
	}

	/**
	 * Posts a reload of the Users list (channels false) or the Channels list (true). Unforced, it
	 * runs only when the current page is of that type and dirty and both the paused and finished
	 * flags are set. Forced, it reloads the requested tab even if another is current, but still
	 * needs a live activity and a non-null current page.
	 */
	private void loadContacts(boolean channels, boolean force) {
		SeldezoActivity zela = this.activity;
		ContactsTabHolder.TabType channelsTab = ContactsTabHolder.TabType.CHANNELS;
		ContactsTabHolder.TabType usersTab = ContactsTabHolder.TabType.USERS;
		if ((zela == null) || (!zela.isAlive()))
			return;

		ContactsTabHolder page = getCurrentTab();
		if ((page == null) || ((!force) && ((!finished) || (!paused))))
			return;
		if (channels) {
			if (!force && ((!page.isDirty()) || (page.getType() != channelsTab)))
				return;
		} else {
			if (!force && ((!page.isDirty()) || (page.getType() != usersTab)))
				return;
		}
		if (page.getType() != (channels ? channelsTab : usersTab))
			page = (channels ? getTab(channelsTab) : getTab(usersTab));
		if (page == null)
			return;

		boolean loggedIn = presenter.isLoggedIn();
		// The connection indicator is shown only when contacts are not always shown and the
		// connection is ready.
		boolean connIndicator = (presenter.isAlwaysShowContacts() || !presenter.isConnectionReady()) ? false : true;
		ListViewEx lv = page.getListView();
		TextView emptyView = page.getEmptyView();
		// The list's tag holds the current search query, set by onQueryChanged and cleared by
		// closeSearch, and is passed along with the request; the list's previous runner is closed
		// before the new one is posted.
		if (!channels) {
			if (usersSearch != null)
				usersSearch.close();
			usersSearch = new GuardedRunner(AppState.getUiRunner(), TimerManager.getInstance().getSnapshot());
			ListNavigationHelper.postNavigatePrevious(usersSearch, lv, emptyView, zela.isNightMode(), false, loggedIn, this, (String)lv.getTag(), connIndicator);
			updateTab(usersTab);
		} else {
			if (channelsSearch != null)
				channelsSearch.close();
			channelsSearch = new GuardedRunner(AppState.getUiRunner(), TimerManager.getInstance().getSnapshot());
			ListNavigationHelper.postNavigateNext(channelsSearch, lv, emptyView, zela.isNightMode(), false, loggedIn, this, (String)lv.getTag(), connIndicator);
			updateTab(channelsTab);
		}
		// Dirty is cleared once the load is posted, so a later invalidation marks the page dirty
		// again for the next load.
		page.setDirty(false);
	}

	private void updateTabTexts() {
		for (ContactsTabHolder tab : pages) {
			tab.refreshTitles();
		}
	}

	private void updateTab(@NonNull ContactsTabHolder.TabType tab) {
		ContactsTabHolder page = getTab(tab);
		if (page != null)
			page.updateEmptyView();
	}

	/**
	 * loadList only lifts the paused and finished check; the load still requires Recents to be the
	 * current page and dirty. updateActiveItem runs whenever Recents is current, dirty or not.
	 */
	private void loadRecents(boolean loadList) {
		SeldezoActivity activity = this.activity;
		ContactsTabHolder.TabType recent = ContactsTabHolder.TabType.RECENT;
		if (activity == null || (!loadList && ((!finished) || (!paused))))
			return;

		ContactsTabHolder tab = getCurrentTab();
		if ((tab == null) || (tab.getType() != recent))
			return;

		if (tab.isDirty()) {
			tab.setDirty(false);

			// With the recents setting on, the message store cache is cleared and refilled from
			// the rows now on screen, keyed by each picture's current key. Each FileNode from
			// getImage is released after it is cached, and rows without a picture view or with an
			// empty key are skipped.
			SettingEntry<Boolean> live = recentsLiveData;
			if ((live != null) && live.getValue().booleanValue()) {
				ContactsTabHolder recentsTab = getTab(recent);
				if (recentsTab != null) {
					ViewGroup recents = recentsTab.getListView();
					if (recents != null) {
						final RecentsManager manager = presenter.getMessageStore();
						manager.clearCache();

						int viewCount = recents.getChildCount();
						for (int i = 0; i < viewCount; i++) {
							View view = recents.getChildAt(i);
							if (view instanceof LinearLayoutEx) {
								HistoryImageView picture = (HistoryImageView)view.findViewById(R.id.picture);
								if (picture != null) {
									String pictureId = picture.getCurrentKey();
									if (!ImageUtils.isEmpty(pictureId)) {
										FileNode file = picture.getImage(false);
										if (file != null) {
											manager.cacheBitmap(pictureId, file);
											file.release();
										}
									}
								}
							}
						}
					}
				}
			}

			// The indicator follows the same rule as in loadContacts, and the previous recents
			// runner is closed before a new selection event is posted.
			final boolean connIndicator = ((presenter.isAlwaysShowContacts()) || (!presenter.isConnectionReady())) ? false : true;
			if (recentsSearch != null) {
				recentsSearch.close();
			}
			recentsSearch = new GuardedRunner(AppState.getUiRunner(), TimerManager.getInstance().getSnapshot());
			ListNavigationHelper.postSelectionEvent(recentsSearch, tab.getListView(), tab.getEmptyView(), activity.isNightMode(), false, false, this, connIndicator);
			updateTab(recent);
		}
		updateActiveItem();
	}

	/**
	 * Refreshes the title and empty view of every tab.
	 */
	void refreshTabs() {
		for (ContactsTabHolder tab : pages) {
			tab.refreshTitles();
			tab.updateEmptyView();
		}
	}

	private ContactsTabHolder.TabType getCurrentTabType() {
		ContactsTabHolder page = getCurrentTab();
		if (page == null)
			return ContactsTabHolder.TabType.NONE;
		return page.getType();
	}

	/**
	 * Null without a pager or when the pager's index is out of range, as after dispose clears the
	 * pages.
	 */
	private ContactsTabHolder getCurrentTab() {
		if (viewPager == null)
			return null;
		int index = viewPager.getCurrentItem();
		if ((index < 0) || (index >= pages.size()))
			return null;
		return pages.get(index);
	}

	/**
	 * Gives the recents timer the message store's active contact only while Recents is current,
	 * the container exists and both flags are set; any other state hands it null.
	 */
	private void updateActiveItem() {
		SessionManager session = AppState.getClient();
		ContactBase key = ((session != null) && (container != null) && paused && finished && (ContactsTabHolder.TabType.RECENT == getCurrentTabType()))
				? session.getMessageStore().getActiveContact() : null;
		appEvents.setChannelSource(key);
	}

	/**
	 * Applies the application's divider and the portrait or landscape overscroll to every list.
	 * Each list is then reselected at the row that was first visible before the change, so it
	 * keeps its place.
	 */
	private void applyListStyle() {
		SeldezoActivityBase activity = this.activity;
		if (activity == null)
			return;

		Drawable divider = SeldezoBaseApplication.getInstance().getListDivider(false, false);
		int dividerHeight = SeldezoBaseApplication.getListDividerHeight();
		int topOverscroll = SeldezoBaseApplication.getTopOverscroll(activity.isPortrait());
		int bottomOverscroll = SeldezoBaseApplication.getBottomOverscroll(activity.isPortrait());
		for (ContactsTabHolder page : pages) {
			ListViewEx lv = page.getListView();
			int first = lv.getFirstVisiblePosition();
			lv.setDivider(divider);
			lv.setDividerHeight(dividerHeight);
			lv.setSelection(first);
			lv.setBaseTopOverscroll(topOverscroll);
			lv.setBaseBottomOverscroll(bottomOverscroll);
		}
	}

	/**
	 * Tears down in order the base panel, the recents timer, the three load runners, the handler,
	 * the message store cache, each page and its view, the tab chrome, the pager and its adapter,
	 * and then the four setting entries. Afterwards pages is empty and isReady returns false.
	 */
	@Override
	public void dispose() {
		super.release();
		appEvents.clear();

		if (recentsSearch != null) {
			recentsSearch.close();
			recentsSearch = null;
		}

		if (usersSearch != null) {
			usersSearch.close();
			usersSearch = null;
		}

		if (channelsSearch != null) {
			channelsSearch.close();
			channelsSearch = null;
		}

		// Without the handler, later updateRecents calls post no badge messages.
		handler = null;
		presenter.getMessageStore().clearCache();

		for (ContactsTabHolder page : pages) {
			View view = page.getView();
			page.release();
			UiUtils.clearView(view);
		}
		pages.clear();
		topTabStrip = null;

		if (bottomNav != null) {
			bottomNav.setOnItemSelectedListener(null);
			bottomNav = null;
		}

		if (viewPager != null) {
			viewPager.setAdapter(null);
			viewPager.clearOnPageChangeListeners();
			viewPager = null;
		}
		pagerAdapter = null;

		if (recentsLiveData != null) {
			recentsLiveData.release();
			recentsLiveData = null;
		}

		if (usersLiveData != null) {
			usersLiveData.release();
			usersLiveData = null;
		}

		if (channelsLiveData != null) {
			channelsLiveData.release();
			channelsLiveData = null;
		}

		if (statusLiveData != null) {
			statusLiveData.release();
			statusLiveData = null;
		}
	}

	/**
	 * Maps status event types to refresh work and ignores unlisted types. The work ranges from a
	 * full forced reload of all lists with badge updates, through invalidation of Recents or of
	 * single lists, to badge-only updates.
	 */
	@Override
	public void onStatus(Event event) {
		int type = event.getType();
		switch (type) {
			// Forces all three loads, refreshes all badges, then marks every page dirty and
			// reloads the current one unforced.
			case 22:
			case 23:
				loadRecents(true);
				loadContacts(false, true);
				loadContacts(true, true);
				updateRecents(false);
				updateUsers(false);
				updateChannels(false);
				invalidateAll();
				return;

			case 6:
			case 55:
			case 56:
				invalidateRecents();
				break;

			case 57:
				// This type arrives as a BinaryPayload; Recents is invalidated only when the
				// payload is not compressed.
				BinaryPayload alert = (BinaryPayload) event;
				if (!alert.isCompressed())
					invalidateRecents();
				return;
			case 41:
			case 42:
				invalidateRecents();
				return;

			case 7:
				// This type arrives as a RecipientSet. Users reloads when the set matches the
				// default set, Channels when it matches the notify set, and Recents when it
				// matches the message store; several can apply at once.
				RecipientSet rs = (RecipientSet)event;
				boolean recents = false;
				if (rs.matchesDefault()) {
					invalidateTab(ContactsTabHolder.TabType.USERS);
					loadContacts(false, false);
				}

				if (rs.matchesNotify()) {
					invalidateTab(ContactsTabHolder.TabType.CHANNELS);
					loadContacts(true, false);
				}

				if (rs.matches(presenter.getMessageStore()))
					recents = true;

				if (recents)
					invalidateRecents();
				return;

			case 100:
				invalidateRecents();
				invalidateTab(ContactsTabHolder.TabType.USERS);
				loadContacts(false, false);
				invalidateTab(ContactsTabHolder.TabType.CHANNELS);
				loadContacts(true, false);
				return;

			case 141:
				updateRecents(false);
				updateUsers(false);
				updateChannels(false);
				return;

			case 87:
				updateRecents(false);
				updateUsers(false);
				updateChannels(false);
				return;

			case 161:
				invalidateAll();
				return;

			// Besides marking every page dirty, this reapplies the list styling.
			case 69:
				invalidateAll();
				applyListStyle();
				return;

			// Reloads Channels (and, for the next type, Users too), then refreshes all tab titles.
			case 61:
				updateChannels(true);
				updateTabTexts();
				return;

			case 62:
				updateUsers(true);
				updateChannels(true);
				updateTabTexts();
				return;

			case 46:
				invalidateRecents();
				return;

			// Rebuilds from scratch: the adapters reload, the start tab is chosen again without
			// saved state, all lists are force-loaded and then marked dirty.
			case 142:
			case 166:
				resetAdapters();
				selectInitialTab();
				loadRecents(true);
				loadContacts(false, true);
				loadContacts(true, true);
				invalidateAll();
				return;

			case 1:
				updateRecents(false);
				updateUsers(false);
				updateChannels(false);
				return;

			case 130:
				invalidateAll();
				return;

			default:
				return;
		}
	}

	public int getFlags() {
		return 64;
	}

	/**
	 * Adds a search action for the current Users or Channels tab only while the page is showing,
	 * no search is running and more than one item exists. Example: with exactly one channel, no
	 * search item is added.
	 */
	@Override
	public void setItems(@NonNull ArrayList<AppBarItem> options) {
		SeldezoActivity activity = this.activity;
		if (!paused || (activity == null))
			return;

		TextFormatter t = AppState.getLanguageManager();
		ContactsTabHolder.TabType screen = getCurrentTabType();
		ActionBarController controller = activity.actionBarHelper;
		boolean searching = (controller != null) && controller.hasSearchListener();
		ContactList conversation = presenter.getConversation();

		if (screen == ContactsTabHolder.TabType.USERS) {
			if (!searching && (conversation.getUsersCount() > 1))
				options.add(new AppBarItem(R.id.menu_search_user, t.getString("search_in_users"), MenuItem.SHOW_AS_ACTION_ALWAYS, "ic_search", null));
		}
		else if (screen == ContactsTabHolder.TabType.CHANNELS) {
			if (!searching && (conversation.getChannelsCount() > 1))
				options.add(new AppBarItem(R.id.menu_search_channel, t.getString("search_in_channels"), MenuItem.SHOW_AS_ACTION_ALWAYS, "ic_search", null));
		}
	}

	/**
	 * Handles only the search item that belongs to the current tab and returns false for anything
	 * else.
	 */
	@Override
	public boolean handleMenuItem(MenuItem item) {
		if (!paused)
			return false;
		int menuId = item.getItemId();

		ContactsTabHolder.TabType screen = getCurrentTabType();
		if (screen == ContactsTabHolder.TabType.USERS) {
			if (menuId == R.id.menu_search_user) {
				showSearch();
				return true;
			}
		} else if (screen == ContactsTabHolder.TabType.CHANNELS) {
			if (menuId == R.id.menu_search_channel) {
				showSearch();
				return true;
			}
		}

		return false;
	}

	/**
	 * Registers this page as the search state; the side buttons and menu are refreshed only when
	 * startSearch accepts it.
	 */
	private void showSearch() {
		MainActivity activity = this.activity;
		if (activity == null)
			return;

		ActionBarController actionBarHelper = activity.actionBarHelper;
		if (actionBarHelper != null) {
			if (actionBarHelper.startSearch(this)) {
				activity.updateSideButtons();
				activity.refreshMenu();
			}
		}
	}

	@Override
	public void onAttach() {
	}

	/**
	 * The home page has no level to go back to; Back only closes an open search.
	 */
	@Override
	public boolean canGoBack() {
		return false;
	}

	@Override
	public boolean onBackPressed() {
		// Back is consumed only when an open search got closed.
		return closeSearch();
	}

	/**
	 * Ends the search by passing null to startSearch. Then, for each of the Users and Channels
	 * lists that still holds a query in its tag, it clears the tag and reloads that list unforced.
	 * Returns true whenever a search was active, even if no list had a query.
	 */
	private boolean closeSearch() {
		MainActivity activity = this.activity;
		if (activity == null)
			return false;

		ActionBarController h = activity.actionBarHelper;
		if ((h != null) && h.hasSearchListener()) {
			h.startSearch(null);
			activity.updateSideButtons();
			activity.refreshMenu();

			ContactsTabHolder tab = getTab(ContactsTabHolder.TabType.USERS);
			if (tab != null) {
				View view = tab.getListView();
				Object o = view.getTag();
				if (o != null) {
					view.setTag(null);
					tab.setDirty(true);
					loadContacts(false, false);
				}
			}

			tab = getTab(ContactsTabHolder.TabType.CHANNELS);
			if (tab != null) {
				View view = tab.getListView();
				Object o = view.getTag();
				if (o != null) {
					view.setTag(null);
					tab.setDirty(true);
					loadContacts(true, false);
				}
			}

			return true;
		}

		return false;
	}

	@Nullable
	private ContactsTabHolder getTab(@NonNull ContactsTabHolder.TabType t) {
		int index = indexOfTab(t);
		if ((index >= 0) && (index < pages.size()))
			return pages.get(index);
		return null;
	}

	/**
	 * Animated switch; the page-change listener then loads the tab and updates the menu and
	 * tracking.
	 */
	public void selectTab(ContactsTabHolder.TabType type) {
		int index = indexOfTab(type);
		viewPager.setCurrentItem(index);
	}

	/**
	 * Stores the trimmed query as the current list's tag and reloads that list; Recents ignores
	 * queries. An unchanged query does nothing: typing a trailing space after ann trims back to
	 * ann, which compares equal and skips the reload.
	 */
	@Override
	public void onQueryChanged(String text) {
		ContactsTabHolder.TabType t = ContactsTabHolder.TabType.CHANNELS;
		ContactsTabHolder page = getCurrentTab();
		if (page == null)
			return;

		if (text != null)
			text = text.trim();
		if ((page.getType() != ContactsTabHolder.TabType.USERS)
				&& (page.getType() != t))
			return;
		View view = page.getListView();
		if (StringUtils.compare((String) view.getTag(), text) == 0)
			return;
		view.setTag(text);

		page.setDirty(true);
		loadContacts(page.getType() == t, false);
	}

	@Override
	public String getHint() {
		// No hint on Recents, where no search item is offered.
		ContactsTabHolder.TabType screen = getCurrentTabType();
		if (screen == ContactsTabHolder.TabType.USERS)
			return AppState.getLanguageManager().lookupString("search_in_users");
		if (screen == ContactsTabHolder.TabType.CHANNELS)
			return AppState.getLanguageManager().lookupString("search_in_channels");
		return null;
	}

	/**
	 * A user or channel name search, as long as the talk screen's users search allows.
	 */
	@Override
	public int getMaxLength() {
		return 64;
	}

	public boolean isSearchActive() {
		SeldezoActivity activity = this.activity;
		ActionBarController controller;
		if (activity != null)
			controller = activity.actionBarHelper;
		else
			controller = null;
		return (controller != null) && controller.hasSearchListener();
	}

	public boolean isMainPage() {
		return true;
	}

	@Override
	public void onShow() {
		// Loads the current page if it is dirty, then logs the screen.
		initialize();
		trackScreen();
	}

	public void onDeselected() {
		// Leaving the home page closes any search and open dialog.
		closeSearch();
		if (activity != null) {
			activity.dismissCurrentDialog();
		}
		lastScreen = ContactsTabHolder.TabType.NONE;
	}

	@Override
	public void onFinish() {
	}

	@Override
	public void onStart() {
	}

	@Override
	public void onStop() {
	}

	@Override
	public void onHide() {
	}

	@Override
	public void setActive(boolean value) {
	}

	@Override
	protected void onCreate() {
	}

	@Override
	public void onDestroy() {
	}

	/**
	 * Ready once the pager is built; dispose clears it.
	 */
	@Override
	public boolean isReady() {
		return viewPager != null;
	}

	/**
	 * The page shows while the flag that setLoading stores is set, as in AccountsPanel.
	 */
	@Override
	public boolean isShowing() {
		return paused;
	}

	@Override
	@Nullable
	public ChatEntry getController() {
		return null;
	}

	@Override
	public void updateContent() {
		invalidateAll();
	}

	@Override
	public void initialize() {
		// Unforced loads: at most the current page reloads, and only if it is dirty and both flags
		// are set.
		loadRecents(false);
		loadContacts(false, false);
		loadContacts(true, false);
	}

	public void onActivityStateChanged() {
		// With the finished flag set the current page may load; without it only the recents timer
		// source is updated, which then becomes null.
		if (finished) {
			loadRecents(false);
			loadContacts(false, false);
			loadContacts(true, false);
		} else {
			updateActiveItem();
		}
	}

	@Override
	public void setLoading(boolean paused) {
		// Stores the flag that every load and badge check reads; turning it on loads the current
		// page if it is dirty.
		this.paused = paused;
		updateActiveItem();
		if (!paused)
			return;
		loadRecents(false);
		loadContacts(false, false);
		loadContacts(true, false);
	}

	public void reload() {
		// Does nothing after dispose. Otherwise it refreshes the titles, empty views and FAB
		// visibility of every tab, then marks all tabs dirty and reloads the current one.
		if (viewPager == null)
			return;
		updateTabTexts();
		refreshTabs();
		for (ContactsTabHolder tab : pages) {
			tab.updateFabVisibility();
		}
		invalidateAll();
	}

	@Override
	public void setVisible(boolean changed) {
		// Restyles and recycles every list, refreshes tab texts, marks all pages dirty, then runs
		// initialize again 50 ms later on the UI runner.
		applyListStyle();
		for (ContactsTabHolder tab : pages) {
			ContactRowBinder.recycleListView(tab.getListView());
		}
		refreshTabs();
		invalidateAll();
		AppState.getUiRunner().postDelayed(this::initialize, 50);
	}

	@Override
	public void onPause() {
		// lastScreen is reset only when the page was showing; the subscriptions made in onResume
		// end here.
		if (paused)
			lastScreen = ContactsTabHolder.TabType.NONE;
		CompositeDisposable disposable = disposables;
		if (disposable != null)
			disposable.dispose();
	}

	@Override
	public void onResume() {
		if (paused)
			trackScreen();
		// Any previous subscriptions are disposed before new ones are made, so repeated resumes do
		// not stack them.
		CompositeDisposable disposable = disposables;
		if ((disposable != null) && !disposable.isDisposed())
			disposables.dispose();
		MediaQueue cache = presenter.getCache();
		disposables = new CompositeDisposable();
		// The request queue's count is part of the users tab's counter.
		disposables.add(cache.getCountFlow().distinct().observeOn(AndroidSchedulers.mainThread())
				.subscribe(count -> updateUsers(false)));
		// Plug-in status and state updates go to consumer objects bound to this page; all four
		// streams deliver on the main thread.
		PlugInHandler plugInHandler = presenter.getPlugInHandler();
		disposables.add(plugInHandler.observeStatus().distinct().observeOn(AndroidSchedulers.mainThread())
				.subscribe(new PageUpdateConsumer(this, 0)));
		// The latest users and channels values are combined and debounced for 15 ms, so a burst of
		// changes to both leads to one tab refresh.
		disposables.add(Observable.combineLatest(plugInHandler.observeUsers().distinct(), plugInHandler.observeChannels().distinct(), CountsCombiner.INSTANCE)
				.debounce(15L, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread())
				.subscribe(count -> refreshTabs()));
		disposables.add(((PlugInManager) PlugInServices.getServices()).observeState().distinct().observeOn(AndroidSchedulers.mainThread())
				.subscribe(new PlugInStateConsumer(this)));
	}

	@Override
	public void onItemSelected(SortableRequest request, int type) {
		// Marks a kind of item seen only when its tab is current: types 1 and 16 on Users and type
		// 4 on Channels. Other types or tabs do nothing.
		ContactsTabHolder.TabType screen = getCurrentTabType();
		if (type == 1) {
			if (screen == ContactsTabHolder.TabType.USERS)
				presenter.markUsersSeen();
		} else if (type == 4) {
			if (screen == ContactsTabHolder.TabType.CHANNELS)
				presenter.markChannelsSeen();
		} else if ((type == 16) && (screen == ContactsTabHolder.TabType.USERS)) {
			presenter.markInvitesSeen();
		}
	}

	@Override
	public void onRecentSelected(ChatItem item) {
		// Marks a recent conversation read only on the Recents tab and only when its contact has
		// unread items.
		if (item == null)
			return;
		if (getCurrentTabType() != ContactsTabHolder.TabType.RECENT)
			return;
		final Contact contact = item.getContact();
		if ((contact == null) || (contact.getUnread() <= 0))
			return;

		presenter.markRead(contact);
	}

	@Override
	public void onRecentsUpdate() {
		invalidateRecents();
	}

	@Override
	public boolean handleActivityResult(int requestCode, Intent data) {
		return false;
	}

	@Override
	public void onSizeChanged(View view, int l, int r) {
		// Matches the reporting view to a tab's FAB container and uses r as that list's bottom
		// overscroll; unknown views are ignored.
		for (ContactsTabHolder page : pages) {
			if (view == page.getFabParent()) {
				ListViewEx lv = page.getListView();
				lv.setOverscrollBottom(r);
				break;
			}
		}
	}

	// Delayed recents counter update posted by updateRecents.
	@Override
	public void handleMessage(android.os.Message msg) {
		int id = msg.what;
		if (id == 2) {
			ContactsTabHolder page = getTab(ContactsTabHolder.TabType.RECENT);
			if (page == null)
				return;

			// The recents badge combines the conversation's recents badge count with whether the
			// plug-in services report a device alert.
			ContactList contacts = presenter.getConversation();
			int count = contacts.getRecentsBadge();
			PlugInManager pim = (PlugInManager) PlugInServices.getServices();
			boolean hasDeviceAlert = pim.hasDeviceAlert();
			boolean scroll = ((!paused) || (!finished)) ? false : true;
			page.updateTabBadge(count, hasDeviceAlert, scroll);
		}
	}

	@Override
	public void onSpanClick(String link, View anchor) {
	}

	protected void saveState(@NonNull Bundle outState) {
		// Saves the current tab ordinal and account id only while showing with a logged-in user;
		// selectInitialTab restores the tab only for that same account.
		if (!paused)
			return;
		Account2 a = presenter.getCurrentUser();
		if (!a.isLoggedIn())
			return;

		outState.putInt("screen", getCurrentTabType().ordinal());
		outState.putString("account", a.getId());
	}

	public boolean isPaused() {
		return paused;
	}

	@Override
	public void runOnUiThread(Runnable r) {
		ThreadUtils.runOnUiThread(this, r);
	}

	static void addFavoriteOption(HomeTabsPage page, ChatEntry entry, ArrayList counts) {
		// Adds the unfavorite action for an open entry, the favorite action otherwise, and nothing
		// when favorites are disabled.
		if (FavoritesFacade.INSTANCE.isEnabled())
			counts.add(new Counter(entry.isOpen() ? R.id.details_menu_unfavorite : R.id.details_menu_favorite));
	}

	// Small screen layouts show the tabs without icons.
	static Drawable getTabIcon(HomeTabsPage page, String icon) {
		// Masks the screen-layout size bits of the configuration; a small layout gets a
		// transparent drawable, and any other gets the icon sized to the bottom bar's item icon
		// size.
		boolean small = (AppGlobals.getAppContext().getResources().getConfiguration().screenLayout & 0xf) == 1;
		return small ? new ColorDrawable(0) : Icons.getDrawableForSize(icon, IconTint.WHITE, page.bottomNav.getItemIconSize());
	}

	@Override
	@Nullable
	public View createTabView(int tab) {
		// tab is the strip's page index, which follows the order of pages.
		return pages.get(tab).getTabView();
	}

	/**
	 * Returns the contact for the currently selected item in the list.
	 */
	@Nullable
	public ChatEntry getSelectedContact() {
		// Returns null unless the page is showing and the current tab's list is focused, has an
		// adapter and has a selected row; an open dialog is dismissed once the first checks pass.
		// The selected row id, cast to int, is looked up through getContactAt and mapped to the
		// conversation's entry.
		if (!paused)
			return null;

		ContactsTabHolder tab = getTab(getCurrentTabType());
		if (tab == null) {
			return null;
		}

		final ListViewEx list = tab.getListView();
		if ((list == null) || (!list.isFocused())) {
			return null;
		}

		if (AdapterUtils.getAdapterOf(list) == null)
			return null;
		if (activity != null) {
			activity.dismissCurrentDialog();
		}
		long id = list.getSelectedItemId();
		if (id == AdapterView.INVALID_ROW_ID)
			return null;
		Contact contact = UiUtils.getContactAt(list, (int) id);
		if (contact == null)
			return null;
		return presenter.getConversation().getEntry(contact);
	}

	/**
	 * Dispatches a clicked row by its binder type. A status line shows the contact's status, and a
	 * request row opens its request or, without one, the notifications screen. An address-book
	 * item opens the user import, and any other row opens the chat with the given screen id.
	 */
	private void onItemClick(AdapterView<?> list, int id, ScreenId screen) {
		final ContactRowBinder cm = UiUtils.getItemAt(list, id);

		final MainActivity contacts = this.activity;
		if ((cm == null) || (contacts == null))
			return;

		if (cm instanceof ContactStatusLine) {
			MainActivity.showContactStatus(contacts, cm.item);
			return;
		}

		if (cm instanceof ContactRequestRow) {
			ContactRequestRow row = (ContactRequestRow)cm;
			SortableRequest a = row.getItem2();
			if (a != null) {
				MainActivity.openRequest(contacts, a);
			}
			else {
				// Notification type 1 by default, and 4 when the row's contact is a channel.
				int type = 1;
				Contact m = row.item;
				if ((m != null) && (m instanceof Channel2)) {
					type = 4;
				}
				Intent intent = new Intent(contacts, NotificationsActivity.class);
				intent.putExtra("type", type);
				contacts.startActivityForResult(intent, 31);
			}
			return;
		}
		else if (cm instanceof AddressBookItem) {
			contacts.startActivityForResult(ImportUsersActivity.Companion.createIntent(contacts, true, null), 11);
			return;
		}

		contacts.openChat(cm.getContact(), null, null, 1, screen);
	}

	/**
	 * Finds the page whose tab index equals the item id and animates to it; returning true lets
	 * the bar show the item as selected. Returns false after dispose or for an unknown id.
	 */
	public static boolean onBottomTabSelected(HomeTabsPage page, MenuItem item) {
		if (page.viewPager == null)
			return false;
		int itemId = item.getItemId();
		ContactsTabHolder selected = null;
		for (ContactsTabHolder tab : page.pages) {
			if (tab.getTabIndex() == itemId) {
				selected = tab;
				break;
			}
		}
		if (selected == null)
			return false;
		ViewPager viewPager = page.viewPager;
		int index = page.indexOfTab(selected.getType());
		viewPager.setCurrentItem(index, true);
		return true;
	}

	public static void notifyListsLoaded(HomeTabsPage page) {
		for (ContactsTabHolder tab : page.pages) {
			tab.updateEmptyView();
		}
	}

	/**
	 * This and the following static methods give code outside this class access to private members
	 * of the given page; each only forwards.
	 */
	public static void reloadChannels(HomeTabsPage page) {
		page.updateChannels(true);
	}

	public static void onUsersChanged(HomeTabsPage page) {
		page.updateUsers(true);
	}

	public static void onChannelClick(HomeTabsPage page, AdapterView view, long id) {
		page.onItemClick(view, (int) id, ScreenId.Channels);
	}

	public static void refreshRecents(HomeTabsPage page) {
		page.invalidateRecents();
	}

	static void updateRecentsCounter(HomeTabsPage page) {
		page.updateRecents(false);
	}

	public static void reloadRecents(HomeTabsPage page) {
		page.updateRecents(true);
	}

	/**
	 * loadList true marks the tab dirty and tries to load it.
	 */
	public static void onUsersSettingChanged(HomeTabsPage page) {
		page.updateUsers(true);
	}

	public static void onRecentsSettingChanged(HomeTabsPage page) {
		page.updateRecents(true);
	}

	public static void onUserClick(HomeTabsPage page, AdapterView view, long id) {
		// Same dispatch as channel clicks, tagged with the contacts screen id.
		page.onItemClick(view, (int) id, ScreenId.Contacts);
	}

	static SettingEntry getRecentsLiveData(HomeTabsPage page) {
		return page.recentsLiveData;
	}

	static BottomNavigationView getBottomNav(HomeTabsPage page) {
		return page.bottomNav;
	}

	static ViewPager getViewPager(HomeTabsPage page) {
		return page.viewPager;
	}

	static PagerAdapter getPagerAdapter(HomeTabsPage page) {
		return page.pagerAdapter;
	}

	static List getPages(HomeTabsPage page) {
		return page.pages;
	}

	static TeamAdminActions getCallback(HomeTabsPage page) {
		return page.callback;
	}

	static boolean hasBottomTabs(HomeTabsPage page) {
		return page.bottomTabs;
	}

	static void updateActiveRecent(HomeTabsPage page) {
		page.updateActiveItem();
	}

	static boolean hideSearch(HomeTabsPage page) {
		return page.closeSearch();
	}

	static void trackCurrentScreen(HomeTabsPage page) {
		page.trackScreen();
	}

	static void loadContactsList(HomeTabsPage page, boolean channels) {
		// Unforced, so it loads only when the requested list is the current, dirty page and both
		// flags are set.
		page.loadContacts(channels, false);
	}

	static void loadRecentsList(HomeTabsPage page) {
		page.loadRecents(false);
	}
}
