/*
 * Implements a contact picker started with ACTION_PICK: the comma-separated "TABS" extra becomes
 * one page per distinct tab type (users, channels, recents), in the order given. A single page is
 * added straight to the root view. Several pages go into a ViewPager, driven by a top tab strip
 * under the "SELDEZO" theme and by a TabHost under the other themes. Each page's list is filled
 * only when it is current and not already marked as loading, through one GuardedRunner per page
 * type. Picking a contact sets the result, broadcasts it, updates any widget and finishes. Leaving
 * without a pick reports only the last tab.
 */
package com.seldezo.sdk;

import app.core2.AppState;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import app.statebroadcast.ActivityItemClickListener;
import app.statebroadcast.StateBroadcaster;
import app.statebroadcast.TabChangeListener;
import app.contacts.model.Contact;
import app.core2.ImageUtils;
import app.core2.TimerManager;
import events.Event;
import app.guard.GuardedRunner;
import app.language.TextFormatter;
import app.util2.StringUtils;

import com.ibnux.banten.R;
import com.seldezo.ui.ClientHolder;
import com.seldezo.ui.ContactRowBinder;
import com.seldezo.ui.ListNavigationHelper;
import com.seldezo.ui.ListViewEx;
import com.seldezo.ui.UiUtils;
import com.seldezo.ui.ViewPagerTabView;
import com.seldezo.ui.WidgetManager;
import com.seldezo.ui.SeldezoActivity;
import com.seldezo.ui.SeldezoBaseApplication;
import com.seldezo.ui.viewpager.ViewPagerTabStrip;
import com.seldezo.ui.viewpager.ViewPagerTitleStrip;

import java.util.ArrayList;

/**
 * The page list and views are built in setupViews, which only runs once the app is initialized and
 * runs at most once per instance.
 */
@SuppressLint({"Registered", "InflateParams"})
public class Activity extends SeldezoActivity implements ViewPagerTitleStrip.TabViewFactory {

    // setResultTab returns this code with a "TAB" extra, so the caller learns the visible tab even
    // when no contact is chosen.
    public static final int RESULT_NONE = 0;
    /** Read by the tab content factory; carries no value. */
    public static final int tabIndex = 0;

	// Describes one tab: its type bit, the language keys for its label, empty text and title, and
	// the views it is bound to.
	static final class ContactsPage {
		/**
		 * Trims and converts the name, then requires an exact match with one of three labels; null
		 * or any other name gives null. Example: " users" becomes "USERS", giving type 1, and that
		 * converted text is what getName later returns.
		 */
		public static ContactsPage fromTabName(String name) {
			if (name == null) {
				return null;
			}

			name = ImageUtils.toUpperCaseChars(name.trim());
            ContactsPage page = null;
            switch (name) {
                case "RECENTS":
                    page = new ContactsPage(4, name);
                    page.labelKey = "recents";
                    page.emptyKey = "recents_empty";
                    page.titleKey = "select_contact_recents_title";
                    break;
                case "CHANNELS":
                    page = new ContactsPage(2, name);
                    page.labelKey = "contacts_channels";
                    page.emptyKey = "channels_empty";
                    page.titleKey = "select_contact_channels_title";
                    break;
                case "USERS":
                    page = new ContactsPage(1, name);
                    page.labelKey = "contacts_users";
                    page.emptyKey = "contacts_empty";
                    page.titleKey = "select_contact_users_title";
                    break;
            }
			return page;
		}

		private ContactsPage(int type, String name) {
			this.type = type;
			this.name = name;
		}

		// Page type bit: 1 users, 2 channels, 4 recents
		private final int type;
		private final String name;
		private String labelKey;
		private String emptyKey;
		private String titleKey;
		/**
		 * Null until setPageView is called from setupViews, and null again after clearViews.
		 */
		private View pageView;
		/**
		 * Set by loadCurrentPage once a fill has been posted, so the page is not filled again;
		 * refreshContent, events and orientation changes clear it to force a reload.
		 */
		private boolean loading;
		private TextView tabTitleView;
		private ViewPagerTabView tabView;
				
		public final String getName() {
			return name;
		}
		
		public final String getTabLabel() {
		    TextFormatter languageManager = AppState.getLanguageManager();
			return languageManager.lookupString(labelKey);
		}

		public final CharSequence getTitle() {
			return AppState.getLanguageManager().lookupString(titleKey);
		}

		public final int getType() {
			return type;
		}

		public final View getPageView() {
			return pageView;
		}

		public final boolean isLoading() {
			return loading;
		}

		public final void setTabTitleView(TextView value) {
			tabTitleView = value;
		}

		public final void setLoading(boolean value) {
			loading = value;
		}

		/**
		 * Only one label view is normally present: the TabHost title for non-"SELDEZO" themes, or
		 * the strip tab view attached through createTabView.
		 */
		private void refreshTitle() {
			if (tabTitleView != null) {
			    tabTitleView.setText(getTabLabel());
            }
			if (tabView != null) {
			    tabView.setIconText(getTabLabel(), false);
            }
		}

		/**
		 * Returns null while no page view is set; callers check for it.
		 */
		public final ListViewEx getListView() {
			View pageView = this.pageView;
			if (pageView == null) {
				return null;
			}
			return pageView.findViewById(R.id.contacts_list);
		}

		public final TextView getEmptyView() {
			View pageView = this.pageView;
			if (pageView == null) {
				return null;
			}
			return pageView.findViewById(R.id.contacts_empty);
		}

		/**
		 * Drops the view references on destroy so the page holds no views after the activity is
		 * gone.
		 */
		public final void clearViews() {
			pageView = null;
			tabTitleView = null;
			tabView = null;
		}

		public final void attachTabView(ViewPagerTabView tabView) {
			this.tabView = tabView;
			refreshTitle();
		}

		/**
		 * value must not be null; the page layout's floating button container is hidden because
		 * the picker does not use it.
		 */
		public final void setPageView(View value) {
			pageView = value;
			value.findViewById(R.id.fabParent).setVisibility(View.GONE);
		}

		/**
		 * Re-reads the tab label and empty text from the language manager, then clears loading so
		 * the next loadCurrentPage fills the list again.
		 */
		public final void refreshContent() {
			refreshTitle();

			View pageView = this.pageView;
			if (pageView != null) {
				TextView emptyView = pageView.findViewById(R.id.contacts_empty);
				emptyView.setContentDescription("");
                TextFormatter languageManager = AppState.getLanguageManager();
				emptyView.setText(languageManager.lookupString(emptyKey));
			}

			loading = false;
		}
	}

	// One runner per page type; loadCurrentPage closes the old runner for a type before creating
	// its replacement, and onDestroy closes all three.
	@Nullable
	private GuardedRunner recentsPlayer;

	@Nullable
	private GuardedRunner usersPlayer;

	@Nullable
	private GuardedRunner channelsPlayer;
	// Null when the intent is not a pick or names no valid tab; otherwise it holds one page per
	// distinct type in "TABS" order.
	private ArrayList<ContactsPage> pages;
	// Theme: 1 seldezo, 2 default, 3 light
	private int themeMode;
	// Set by onContactSelected before finishing, so onDestroy skips its tab-only broadcast and
	// widget update.
	private boolean resultDelivered;
	// onCreate sets this and setupViews clears it, so the views are built once even though both
	// onCreate and onInitialized call setupViews.
	private boolean initPending;
	// When true, the chosen contact is returned but not passed on to the client.
	private boolean configuringButton;
	private String title;
	// Action of the broadcast sent on pick or on leaving; null or empty means no broadcast.
	private String callbackAction;
	// -1 means the picker was not opened for a widget.
	private int widgetId = -1;
	// At most one of topTabStrip and tabHost is set, and only when there is more than one page;
	// both stay null for a single page.
	private ViewPagerTabStrip topTabStrip;
	private ViewPager viewPager;
	private TabHost tabHost;

	// Second chance for setupViews when the app was not yet initialized during onCreate.
	@Override
	public final void onInitialized() {
		super.onInitialized();
		setupViews();
	}

	@Override
	protected final boolean usesFilePicker() {
	    return false;
	}
	
	@Override
	protected final boolean usesSignin() {
	    return true;
	}

    @Override
    protected final boolean shouldShowToolbar() {
        // Only the "SELDEZO" theme (1) gets a toolbar.
        return themeMode == 1;
    }

    // The title comes from EXTRA_TITLE if given, else the only page's title, else the generic
    // "select_contact_title". Every page is then refreshed, which clears its loading flag, and the
    // current one is filled.
    @Override
    protected final void onLoaded() {
	    CharSequence t = null;
		if (!ImageUtils.isEmpty(title)) {
			t = title;
		} else if (pages != null && pages.size() == 1) {
			t = pages.get(0).getTitle();
		} else {
            TextFormatter languageManager = AppState.getLanguageManager();
			t = languageManager.lookupString("select_contact_title");
		}
		setTitle(t);

		final ArrayList<ContactsPage> pages = this.pages;
        if (pages == null) {
            return;
        }
		for (ContactsPage page : pages) {
            page.refreshContent();
        }
		loadCurrentPage();
	}
	
	// Events of types 1, 7, 69, 22 and 23 mark every page for reload, but only the current page is
	// filled now. Types 55 and 56 reload only when a recents page (type 4) exists.
	@Override
	public final void showItem(@NonNull Event event) {
	    int type = event.getType();
	    switch (type)
	    {
	        case 1:
	        case 7:
	        case 69:
	        case 22:
	        case 23:
	        {
	            if (pages != null) {
	                for (ContactsPage page : pages) {
	                    page.setLoading(false);
	                }
	            }
	            loadCurrentPage();
	        } break;

	        case 55:
	        case 56:
	        {
	            boolean reload = false;
	            if (pages != null) {
	                for (ContactsPage page : pages) {
	                    if (page.getType() == 4) {
	                        page.setLoading(false);
	                        reload = true;
	                        break;
	                    }
	                }
	            }
	            if (reload) {
                    loadCurrentPage();
                }
            } break;
	    }
	}
	
	// Recycles each list's rows and reapplies divider and overscroll settings, which depend on
	// orientation, before filling the current page again.
	@Override
	protected final void onOrientationChanged2() {
	    if (pages == null) {
            return;
        }
		for (ContactsPage page : pages) {
			page.setLoading(false);
			ContactRowBinder.recycleListView(page.getListView());
		}
		updateListStyles();
		loadCurrentPage();
	}
	
	// Reads the theme, then accepts only ACTION_PICK intents that name at least one valid tab; any
	// other intent finishes the activity at once.
	@SuppressLint("InlinedApi")
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		Intent intent = getIntent();
		// Default theme 2; a missing or unrecognised "THEME" value keeps it.
		int mode = 2;
		if (intent != null) {
		    String theme = intent.getStringExtra("THEME");
		    if (theme != null) {
                theme = ImageUtils.toUpperCaseChars(theme);
                switch (theme) {
                    case "SELDEZO":
                        mode = 1;
                        break;
                    case "LIGHT":
                        mode = 3;
                        break;
                }
            }
		}
		// Set before super.onCreate, so shouldShowToolbar already sees the right theme if the base
		// class asks during creation.
		themeMode = mode;

		super.onCreate(savedInstanceState);
		
	    if (intent != null && StringUtils.compareIgnoreCase(Intent.ACTION_PICK, intent.getAction()) == 0) {
	    	String[] tabs;
	    	ArrayList<ContactsPage> list = null;
	        String tabsString = intent.getStringExtra("TABS");
	        // A bit mask drops repeated types. Example: "users,recents,USERS" gives mask 1, then
	        // 5, and the second USERS (1 & 5 != 0) is skipped, leaving [USERS, RECENTS].
	        if (tabsString != null && ((tabs = tabsString.split(",")) != null)) {
				int mask = 0;
	            for (String tab : tabs) {
	                ContactsPage page = ContactsPage.fromTabName(tab);
	                if (page == null || (page.getType() & mask) != 0) {
	                	continue;
	                }
	                mask |= page.getType();
	            	if (list == null) {
	                    list = new ArrayList<>();
	                }
	                list.add(page);
	            }
	        }
	        pages = list;

	    	if (list != null) {
		        setContentView(R.layout.activity_pick_contact);
		        // setupViews may return without effect if the app is not initialized yet;
		        // onInitialized then calls it again.
		        initPending = true;
		        resultDelivered = false;
		        callbackAction = null;
		        widgetId = intent.getIntExtra("com.seldezo.WIDGET_ID", -1);
		        callbackAction = intent.getStringExtra("CALLBACK");
		        title = intent.getStringExtra(Intent.EXTRA_TITLE);
				configuringButton = intent.getBooleanExtra("configuringButton", false);
				// Lets the picker appear over the lock screen.
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
				setupViews();
				return;
	        }
	    }
        
        finish();
	}
	
	// Without a delivered result, the current tab is still broadcast and stored for the widget.
	// The current page is read before the pages are cleared below, then the runners are closed and
	// the views detached.
	@Override
	public final void onDestroy() {
		if (!resultDelivered) {
			ContactsPage currentPage = getCurrentPage();
			if (!ImageUtils.isEmpty(callbackAction)) {
				Intent intent = new Intent(callbackAction);
				if (currentPage != null) {
					intent.putExtra("TAB", currentPage.getName());
				}
				sendBroadcast(intent);
			}
			if (widgetId != -1 && currentPage != null) {
				WidgetManager.getInstance(this).setTab(SeldezoBaseApplication.getInstance(), currentPage.getName());
			}
		}
		super.onDestroy();
		if (recentsPlayer != null) {
			recentsPlayer.close();
			recentsPlayer = null;
		}
		if (usersPlayer != null) {
			usersPlayer.close();
			usersPlayer = null;
		}
		if (channelsPlayer != null) {
			channelsPlayer.close();
			channelsPlayer = null;
		}
		if (topTabStrip != null) {
			topTabStrip.removeAllViews();
		}
		if (tabHost != null) {
			tabHost.clearAllTabs();
		}
		if (pages != null) {
			for (ContactsPage page : pages) {
				page.clearViews();
			}
			pages = null;
		}
	}

	@Override
	public final boolean onCreateOptionsMenu(@NonNull Menu menu) {
	    return true;
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
	    int id = item.getItemId();
	    if (id == android.R.id.home) {
	        finish();
	        return true;
	    }
	    return false;
	}

	// Finds the page whose list is parent and the contact at position id; if either is missing,
	// nothing happens. Otherwise the result is set, a copy is broadcast, the widget is updated and
	// the activity finishes.
	public static void onContactSelected(Activity activity, AdapterView parent, long id) {
		ContactsPage currentPage = null;
        ArrayList<ContactsPage> pages = activity.pages;
        if (parent != null && pages != null) {
            for (ContactsPage page : pages) {
                if (page.getListView() == parent) {
                    currentPage = page;
                    break;
                }
            }
        }

        Contact tag = UiUtils.getContactAt(parent, (int) id);
		if (currentPage != null && tag != null) {
			Intent intent = new Intent();
			StateBroadcaster.putContactExtras(intent, tag, null, null, null);
			intent.putExtra("TAB", currentPage.getName());
			activity.setResult(Activity.RESULT_OK, intent);

            String callbackAction = activity.callbackAction;
            if (!ImageUtils.isEmpty(callbackAction)) {
				intent = new Intent(callbackAction);
				StateBroadcaster.putContactExtras(intent, tag, null, null, null);
				intent.putExtra("TAB", currentPage.getName());
				activity.sendBroadcast(intent);
			}
			if (activity.widgetId != -1) {
				WidgetManager manager = WidgetManager.getInstance(activity);
				manager.setWidgetContact(activity, activity.widgetId, tag);
				manager.saveWidgetContacts();
				manager.setTab(SeldezoBaseApplication.getInstance(), currentPage.getName());
			}
			// Must be set before finish so onDestroy does not also send the tab-only broadcast.
			activity.resultDelivered = true;
			activity.finish();
			// The contact goes to the client only for a plain pick, not when configuring a button
			// or a widget.
			if (!activity.configuringButton && activity.widgetId == -1) {
				ClientHolder.getClient().selectContact(tag);
			}
		}	
	}
	
	// pages must be non-null here. Dividers are replaced only for the "SELDEZO" theme, but
	// overscroll is set for every theme.
	private void updateListStyles() {
		if (themeMode == 1) {
			Drawable divider = SeldezoBaseApplication.getInstance().getListDivider(false, false);
			int dividerHeight = SeldezoBaseApplication.getListDividerHeight();
			for (ContactsPage page : pages) {
				ListView listView = page.getListView();
				if (listView != null) {
				    listView.setDivider(divider);
                    listView.setDividerHeight(dividerHeight);
                }
			}
		}
		// The overscroll values are chosen by orientation, using landscape when the activity is
		// not in portrait.
		int topOverscroll = SeldezoBaseApplication.getTopOverscroll(!isPortrait());
		int bottomOverscroll = SeldezoBaseApplication.getBottomOverscroll(!isPortrait());
		for (ContactsPage page : pages) {
			ListViewEx listView = page.getListView();
			if (listView != null) {
			    listView.setBaseTopOverscroll(topOverscroll);
                listView.setBaseBottomOverscroll(bottomOverscroll);
            }
		}
	}

	// A single page is always current because no pager exists. With several pages the pager's
	// index is used, and an index outside the list gives null.
	private ContactsPage getCurrentPage() {
	    final ArrayList<ContactsPage> pages = this.pages;
	    if (pages == null) {
	        return null;
        } else if (pages.size() == 1) {
	    	return pages.get(0);
        }

        ViewPager pager = viewPager;
	    int i;
        if (pager != null && (i = pager.getCurrentItem()) >= 0 && i < pages.size()) {
			return pages.get(i);
		}

		return null;
	}

	// Builds the views once the app is initialized, the activity is alive and initPending is set.
	// The "TAB" extra picks the starting page by type, and an absent or unknown tab starts at
	// index 0.
	private void setupViews() {
		Intent intent = getIntent();
        if (SeldezoBaseApplication.getInstance().isAppInitialized() && intent != null && isAlive() && initPending) {
            initPending = false;
            String tab = intent.getStringExtra("TAB");
            ContactsPage firstPage = ContactsPage.fromTabName(tab);
            LayoutInflater inflater = getLayoutInflater();
            ActivityItemClickListener clickListener = new ActivityItemClickListener(this);
            int firstIndex = 0;
            for (int i = 0; i < pages.size(); i++) {
                ContactsPage page = pages.get(i);
                page.setPageView(inflater.inflate(R.layout.contacts_page, null));
                ListViewEx list = page.getListView();
                if (list != null) {
                    list.setOnItemClickListener(clickListener);
                }
                if (firstPage != null && firstPage.getType() == page.getType()) {
                    firstIndex = i;
                }
            }

            ViewGroup root = findViewById(R.id.root);
            if (pages.size() == 1) {
                root.addView(pages.get(0).getPageView());
                // Called at once because a single page is the only tab the result can name.
                setResultTab();
            } else {
                if (themeMode == 1) {
                    getLayoutInflater().inflate(R.layout.contacts, root);
                    viewPager = findViewById(R.id.Pager);
                    ViewPagerTabStrip tabs = findViewById(R.id.TopTabs);
                    topTabStrip = tabs;
                    tabs.setTabCreateListener(this);
                    tabs.setFocusable(false);
                    tabs.setViewPager(viewPager);
                } else {
                    getLayoutInflater().inflate(R.layout.contacts_tabs, root);
                    viewPager = findViewById(R.id.Pager);
                    tabHost = findViewById(android.R.id.tabhost);
                    tabHost.setup();
                    tabHost.setFocusable(false);
                    app.statebroadcast.TabViewFactory factory = new app.statebroadcast.TabViewFactory(this);
                    for (int i = 0; i < pages.size(); i++) {
                        ContactsPage page = pages.get(i);
                        tabHost.addTab(tabHost.newTabSpec("").setIndicator("").setContent(factory));
                        TabWidget tabWidget = tabHost.getTabWidget();
                        View tabView = tabWidget.getChildAt(i);
                        if (tabView != null) {
                            View icon = tabView.findViewById(android.R.id.icon);
                            if (icon != null) {
                                icon.setVisibility(View.GONE);
                            }
                            TextView title = tabView.findViewById(android.R.id.title);
                            if (title != null) {
                                title.setGravity(Gravity.CENTER);
                                // Removing and re-adding the title moves it to the last position
                                // in its parent, after the hidden icon; its height is then
                                // stretched to fill the tab.
                                ViewGroup parent = (ViewGroup) title.getParent();
                                parent.removeView(title);
                                parent.addView(title);
                                title.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
                            }
                            // Stored so refreshTitle can write the localized label into this tab.
                            page.setTabTitleView(title);
                        }
                    }
                    tabHost.setOnTabChangedListener(new TabChangeListener(this));
                }
                // A limit of 100 keeps every page retained rather than torn down when it scrolls
                // out of view.
                viewPager.setOffscreenPageLimit(100);
                viewPager.setAdapter(new ActivityPagerAdapter(this));
            }
            // onLoaded fills the page at the pager's current index first; selectTab then loads the
            // start page, and a page already marked as loading is skipped.
            onLoaded();
            updateListStyles();
            selectTab(firstIndex, false);
            if (viewPager != null) {
                viewPager.addOnPageChangeListener(new ActivityPageChangeListener(this));
                // Runs after the start tab is selected, so the initial result names it.
                setResultTab();
            }
            loadCurrentPage();
        }
	}
	
	// Each of pager, strip and TabHost is changed only where its index differs, then the page now
	// current is filled.
	private void selectTab(int index, boolean smoothScroll) {
		if (viewPager != null && index != viewPager.getCurrentItem()) {
			viewPager.setCurrentItem(index, smoothScroll);
		}
		if (topTabStrip != null && index != topTabStrip.getCheckedId()) {
			topTabStrip.setCheckedId(index);
		}
		if (tabHost != null && index != tabHost.getCurrentTab()) {
			tabHost.setCurrentTab(index);
		}
		loadCurrentPage();
	}

	// A null current page leaves out the "TAB" extra.
	private void setResultTab() {
		Intent intent = new Intent();
		ContactsPage page = getCurrentPage();
		if (page != null) {
			intent.putExtra("TAB", page.getName());
		}
		setResult(RESULT_NONE, intent);
	}
	
	// With no pager the index is 0, the single page. A page already loading is skipped. Otherwise
	// a fresh runner for its type posts the list fill through a different helper call per type
	// (recents, users, channels) and the page is marked as loading.
	private void loadCurrentPage() {
	    if (pages == null) {
	        return;
        }		
		int i = 0;
		ViewPager pager = viewPager;
		if (pager != null) {
			i = pager.getCurrentItem();
		}
		if (i < 0 || i >= pages.size()) {
			return;
		}
		ContactsPage page = pages.get(i);
		if (page.isLoading()) {
			return;
		}
		switch (page.getType()) {
		case 4:
			if (recentsPlayer != null) {
				recentsPlayer.close();
			}
			recentsPlayer = new GuardedRunner(AppState.getUiRunner(), TimerManager.getInstance().getSnapshot());
			ListNavigationHelper.postSelectionEvent(recentsPlayer, page.getListView(), page.getEmptyView(), isNightMode(), true, true, null, false);
			break;
		case 1:
			if (usersPlayer != null) {
				usersPlayer.close();
			}
			usersPlayer = new GuardedRunner(AppState.getUiRunner(), TimerManager.getInstance().getSnapshot());
			ListNavigationHelper.postNavigatePrevious(usersPlayer, page.getListView(), page.getEmptyView(), isNightMode(), true, false, null, null, false);
			break;
		case 2:
			if (channelsPlayer != null) {
				channelsPlayer.close();
			}
			channelsPlayer = new GuardedRunner(AppState.getUiRunner(), TimerManager.getInstance().getSnapshot());
			ListNavigationHelper.postNavigateNext(channelsPlayer, page.getListView(), page.getEmptyView(), isNightMode(), true, false, null, null, false);
			break;
		}
		page.setLoading(true);
	}

    // Called by the top tab strip for each position; the page at that position gets the view so
    // its label is set, and a position outside the list gets a bare view.
    @NonNull
    @Override
    public final View createTabView(int position) {
        View view = LayoutInflater.from(this).inflate(R.layout.contacts_tab_top, null);
        ViewPagerTabView tabView = (ViewPagerTabView) view;
        if (position >= 0 && position < pages.size()) {
            ContactsPage page = pages.get(position);
            page.attachTabView(tabView);
        }
        return view;
    }

    // These static helpers give other classes in this package access to private state and steps of
    // an instance.
    static ArrayList getPages(Activity a) {
        return a.pages;
    }

    static ViewPager getViewPager(Activity a) {
        return a.viewPager;
    }

    static ViewPagerTabStrip getTopTabStrip(Activity a) {
        return a.topTabStrip;
    }

    static TabHost getTabHost(Activity a) {
        return a.tabHost;
    }

    static void publishResult(Activity a) {
        a.setResultTab();
    }

    static void refreshCurrentPage(Activity a) {
        a.loadCurrentPage();
    }

    // Requires tabHost, which exists only with more than one page and a theme other than "SELDEZO".
    public static void reselectTab(Activity a) {
        a.selectTab(a.tabHost.getCurrentTab(), true);
    }
}
