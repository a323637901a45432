/*
 * A list of the session's stored accounts, each row showing an avatar, name, an info line and lock
 * and default markers. Accounts without a custom status come first; the others follow a single
 * section header. Tapping a row switches the session to that account and notifies an
 * AccountsListener, while a long press opens an account menu dialog. Rows whose account the
 * current scope names get a floating hint popup, tracked per account id in a map and in each row's
 * tag. reload() rebuilds the items while keeping the selection on the same account, matched by
 * display name, and setScope() always reloads.
 */
package com.seldezo.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;

import com.ibnux.banten.R;

import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;

import org.json.JSONObject;

import accounts.Account2;
import accounts.AccountStore;
import app.ui.AppGlobals;
import app.chat.AccountProvider;
import app.chat.SessionManager;
import app.core2.AppState;
import app.core2.ImageUtils;
import app.icons.FileNode;
import app.language.TextFormatter;
import androidx.annotation.Nullable;
import androidx.annotation.NonNull;
import account.session.AccountPolicy;
import account.session.AuthMode;
import account.session.SessionConfig;
import account.session.SignInType;
import app.signin.SignInContext;
import app.signin.SignInMethod;

public class ListViewAccounts extends ListViewEx {
	public static final int DEFAULT_MODE = 0;
    /**
     * One list entry, either a section header that shows only its title or an account row that
     * holds its own account object.
     */
    private static final class AccountListItem implements ItemListAdapter.ListItem {
        public AccountListItem(String title, @Nullable AccountProvider scope, @NonNull TextFormatter profile) {
            this.title = title;
    		this.scope = scope;
    		this.profile = profile;
            section = true;
        }

        public AccountListItem(Account2 account, @Nullable AccountProvider scope, @NonNull TextFormatter profile) {
        	section = false;
            this.account.copyFrom(account);
    		this.scope = scope;
    		this.profile = profile;
        }

        @SuppressLint("InflateParams")
		@Override
		public final View createView(View row, ViewGroup parent) {
			// With a parent context a fresh header is inflated each time and the recycled row is
			// ignored; without one the given row is cast and reused. A null title shows as empty
			// text, upper-cased.
			if (section) {
				Context context = parent == null ? null : parent.getContext();
				TextView textView = context == null ? (TextView)row : (TextView)LayoutInflater.from(context).inflate(R.layout.section, null);
				if (textView != null) {
		            textView.setIncludeFontPadding(false);
					textView.setLineSpacing(0, 1);
					textView.setText(ImageUtils.toUpperCaseChars(title == null ? "" : title));
					row = textView;
				}
			} else {
				Context context = parent == null ? null : parent.getContext();
				View itemView = row;
				// Inflation happens only without a recycled row, and the layout is chosen by
				// orientation at that moment, so a recycled row keeps the layout it was made with.
				if ((row == null) && (context != null)) {
					itemView = LayoutInflater.from(context).inflate(SeldezoBaseApplication.isLandscape() ? R.layout.account_landscape : R.layout.account_portrait, null);
				}
				if (itemView != null) {
	                ProfileImageView thumbnail = (ProfileImageView)itemView.findViewById(R.id.thumbnail);
	                TextView textView = (TextView)itemView.findViewById(R.id.name);
	                TextView infoView = (TextView)itemView.findViewById(R.id.info);
	                ImageView lockView = (ImageView)itemView.findViewById(R.id.lock);
	                View parentView = itemView.findViewById(R.id.radio_parent);

	                // The scope names a string id for accounts that need a hint; otherwise any
	                // popup the recycled row still carries is hidden.
	                String hintId = scope == null ? null : scope.getAccountName(account);
	                if ((hintId != null) && (parent instanceof ListViewAccounts)) {
	                	((ListViewAccounts)parent).showHint(itemView, profile.lookupString(hintId), account);
	                } else if ((parent instanceof ListViewAccounts)) {
	                	((ListViewAccounts)parent).hideHint(itemView);
	                }

	                RadioButton radioButton = (RadioButton)itemView.findViewById(R.id.radio);
	                // Text setup runs once, on fresh inflation; recycled rows keep it.
	                if (row == null) {
	                	ContactTileBinder.setupTextView(textView, true);
	                	ContactTileBinder.setupTextView(infoView, true);
	                }

	        		AccountStore accountStore = AppGlobals.getSession();
	        		FileNode entry = accountStore == null ? null : accountStore.getAccountSettings(account);
	        		// A settings entry that is not a directory is released and replaced by a
	        		// generated avatar, so each path releases exactly one entry after handing it
	        		// to the thumbnail.
	        		if (entry != null) {
	        			if (!entry.isDirectory()) {
							entry.release();
							entry = null;
						}
	        		}

	        		if (entry == null) {
                    	entry = TileIcons.createAvatarEntry(AppGlobals.getDisplayNames().formatAccountName(account.getServer(), account, account.getDisplayName(), null, false), account.getDisplayName(), 0, AppState.getConfig().booleanEntryAlias().getValue(), false);
	        		}
	        		thumbnail.setOnlyTileIcon(entry, null);
					entry.release();

	        		textView.setText(account.getDisplayName());
	                String info = "";
	        		// Company accounts show the company name from their settings' company_profile;
	        		// others show their custom status. An empty result hides the info line.
	        		if (account.getSession().isCompany()) {
	                	JSONObject settings = account.getSettings();
	                	JSONObject profile = settings == null ? null : settings.optJSONObject("company_profile");
	                	if (profile != null) {
	                		String name = profile.optString("company_name");
	                		if (name != null) {
	                			info = name;
	                		}
	                	}
	        		} else {
	                	String status = account.getCustomStatus();
	                	if (status != null) {
	                		info = status;
	                	}
	        		}
	            	infoView.setText(info);
	            	infoView.setVisibility(info.length() > 0 ? View.VISIBLE : View.GONE);
                    lockView.setImageDrawable(ViewUtils.getLockIcon(textView));
                    lockView.setVisibility(account.isReady() ? View.VISIBLE : View.GONE);
                    // The radio is always checked, so only its parent's visibility marks the
                    // store's default account.
                    parentView.setVisibility((accountStore != null) && (accountStore.getDefaultInstance().isSameAs(account)) ? View.VISIBLE : View.GONE);
                    radioButton.setChecked(true);
				}
				row = itemView;
			}
            return row;
		}

		@Override
		public final boolean isEnabled() {
			// Headers cannot be clicked; their view type 0 against 1 for accounts keeps recycled
			// rows of one kind from being reused for the other.
			return !section;
		}

		@Override
		public final int getViewType() {
			return section ? 0 : 1;
		}

        public final Account2 getAccount() {
        	return account;
        }

        public final boolean isSection() {
        	return section;
        }

        private String title = null;
        private final app.account.Account2 account = new app.account.Account2();
        private boolean section;
        @Nullable
        private final AccountProvider scope;
        @NonNull
        private final TextFormatter profile;
    }

    public ListViewAccounts(Context context) {
        super(context, null);
        setupListeners();
    }

    public ListViewAccounts(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupListeners();
    }

    public ListViewAccounts(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupListeners();
    }
    
    private Dialog dialog;
    @NonNull
	private final WeakHashMap<String, PopupWindow> popupWindows = new WeakHashMap<String, PopupWindow>();

    interface AccountsListener {
    	void onAccountSwitch(@NonNull SessionConfig config, @NonNull AccountPolicy policy);
    }

    private AccountsListener accountsEvents;
    @Nullable
	private AccountProvider scope;

    /**
     * Returns null for a negative position, when there is no adapter, or when the item is a
     * header.
     */
    private Account2 getAccountAt(int position) {
    	ItemListAdapter adapter = AdapterUtils.getAdapterOf(this);
    	if ((adapter == null) || (position < 0)) {
    		return null;
    	}

    	Object item = adapter.getItem(position);
		if (!(item instanceof AccountListItem)) {
			return null;
		}

    	return ((AccountListItem)item).getAccount();
    }

    private void setupListeners() {
        setOnItemClickListener(new AccountItemClickListener(this));
        setOnItemLongClickListener(new AccountsLongClickListener(this));
    }

    public static void onAccountItemSelected(ListViewAccounts listView, long itemId) {
    	// The item id is cast to int and used as the adapter position.
    	listView.selectAccount(listView.getAccountAt((int)itemId));
    }

	static void onAccountSelected(ListViewAccounts view, Account2 account) {
    	view.selectAccount(account);
	}

	public static void dismissAndSelectAccount(ListViewAccounts accounts, PopupWindow popupWindow, Account2 account) {
		popupWindow.dismiss();
		accounts.selectAccount(account);
	}
	
	private void selectAccount(Account2 account) {
    	if (account == null) {
    		return;
    	}

    	SessionManager session = AppState.getClient();
    	if (session == null) {
    		return;
    	}

    	// Choosing the account that is already current and signed in does nothing.
    	if (session.getCurrentUser().isSameAs(account) && session.isSignedIn()) {
    		return;
    	}

    	// The scope may supply a sign-in context for the account; otherwise a plain account-switch
    	// context is used.
    	SignInContext signInContext = null;
    	AccountProvider scope = this.scope;
    	if (scope != null) {
    		signInContext = scope.getAccountSettings(account);
    	}
    	if (signInContext == null) {
    		signInContext = new SignInContext(SignInMethod.ACCOUNT_SWITCH);
    	}

    	// Config and policy are built from the current user before the switch replaces it.
    	SessionConfig sessionConfig = new SessionConfig(AppGlobals.getSession(), AppGlobals.getCustomizations(),
                new SignInType.AccountSwitch(session.getCurrentUser(), account));
        AccountPolicy policy = new AccountPolicy(session.getUserState(), AppState.getConfig(),
                new AuthMode.Migrating(session.getCurrentUser()));

    	session.switchAccount(account, signInContext, sessionConfig);
    	// Clearing the scope also reloads the list, since setScope always calls reload().
    	setScope(null);

    	AccountsListener l = accountsEvents;
    	if (l != null) {
    		l.onAccountSwitch(sessionConfig, policy);
    	}
	}

	public static void showAccountMenu(ListViewAccounts accounts, long itemId) {
    	Account2 account = accounts.getAccountAt((int)itemId);
    	if (account == null) {
    		return;
    	}

    	// Only one account menu is open at a time. Outside a SeldezoActivityBase no dialog is shown
    	// and the field stays null.
    	if (accounts.dialog != null) {
    		accounts.dialog.dismiss();
    		accounts.dialog = null;
    	}
    	MenuDialogController menu = new AccountsMenu(accounts, new ArrayList<>(), account);
    	Context context = accounts.getContext();
    	if (context instanceof SeldezoActivityBase) {
    		accounts.dialog = menu.showDialog((SeldezoActivityBase)context, account.toString());
    	}
	}

	/**
	 * The row's tag holds the id of the account whose popup it shows; dismissing fires the
	 * listener that removes the map entry, then the tag is cleared.
	 */
	final void hideHint(@NonNull View row) {
		String id = (String)row.getTag();
		PopupWindow popupWindow = popupWindows.get(id);
		if (popupWindow != null) {
			popupWindow.dismiss();
		}
		row.setTag(null);
	}

	@SuppressLint("InflateParams")
	final void showHint(@NonNull View row, @NonNull String hint, @NonNull Account2 account) {
		// One popup per account id. A row already showing this account's popup keeps it.
		if (popupWindows.containsKey(row.getTag())) {
			if (account.getId().equals(row.getTag())) {
				return;
			}
			hideHint(row);
		}

		// When another row already shows this account's popup, this row only adopts the id as its
		// tag and no second popup is made.
		Account2 account2 = (Account2)account;
		if (popupWindows.containsKey(account2.getId())) {
			row.setTag(account2.getId());
			return;
		}

		final View hintRow = LayoutInflater.from(getContext()).inflate(R.layout.account_hint_floating, null);
		TextView text = (TextView)hintRow.findViewById(R.id.hint_text);
		text.setText(hint);
		PopupWindow popupWindow = new PopupWindow(hintRow, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		popupWindow.setOutsideTouchable(true);
		// Removing the entry on dismiss lets a later showHint open a fresh popup for the account.
		popupWindow.setOnDismissListener(() -> popupWindows.remove(account2.getId()));
		text.setOnClickListener(new DelegatingClickListener(this, popupWindow, account2, 0));
		// The popup opens below the row, pulled up by the large padding dimension.
		popupWindow.showAsDropDown(row, 0, -UiUtils.getDimensionPixelSize(R.dimen.large_padding));
		row.setTag(account2.getId());
		popupWindows.put(account2.getId(), popupWindow);
	}

    public final void reload() {
    	ItemListAdapter adapter = AdapterUtils.getAdapterOf(this);
		String selectedEmail = null;
    	boolean newAdapter = false;
		int selectindex = (int)getSelectedItemId();
		if (adapter == null) {
			newAdapter = true;
			adapter = new ItemListAdapter();
		} else {
			AccountListItem item = (AccountListItem)adapter.getItem(selectindex);
			selectedEmail = item == null ? null : ((Account2)item.getAccount()).getDisplayName();
		}
		// The selection is recomputed from the new item list, starting from none.
		selectindex = -1;
		
		SessionManager session = AppState.getClient();
		// Without a session the list comes out empty and items stays null.
		Account2[] accounts = session != null ? session.getUserState().getStoredAccounts() : new Account2[0];
		List<ItemListAdapter.ListItem> items = null;
		if (accounts.length > 0) {
			items = new ArrayList<ItemListAdapter.ListItem>();
			// Accounts without a custom status go first, the rest follow the section header
			int i = 0;
			boolean sectionAdded = false;
			for (Account2 account : accounts) {
				String displayName = account.getDisplayName();
				// Accounts with an empty display name are left out.
				if (ImageUtils.isEmpty(displayName)) {
					continue;
				}
				AccountListItem item = new AccountListItem(account, scope, AppState.getLanguageManager());
				int count = items.size();
				int position;
				if (!ImageUtils.isEmpty(account.getCustomStatus())) {
					if (!sectionAdded) {
						sectionAdded = true;
						items.add(new AccountListItem(AppState.getLanguageManager().lookupString("accounts_atwork"), scope, AppState.getLanguageManager()));
						count++;
					}
					items.add(item);
					position = count;
				} else {
					items.add(i, item);
					position = i;
					i++;
				}
				// Keep the selection on the same account while items are inserted before it
				if ((selectindex == -1) && (selectedEmail != null) && selectedEmail.equals(displayName)) {
					selectindex = position;
				} else if ((selectindex != -1) && (position <= selectindex)) {
					selectindex++;
				}
			}
		}
		List<ItemListAdapter.ListItem> oldItems = adapter.getItems();
		adapter.setItems(items);
		ContactRowBinder.resetRows(oldItems);
		// An empty list means no items at all, since accounts with empty names are skipped and
		// headers appear only with a status account.
		boolean empty = (items == null) || (items.size() == 0);

		// The list's state is saved before the adapter changes and restored afterwards.
		Parcelable parcelable = onSaveInstanceState();
		
		setCheaterSelectedItemPosition(selectindex);
		setCheaterSelectedItemId(selectindex);
	    resetCheaterSelectedItemPosition();
	    resetCheaterSelectedItemId();

	    // Top overscroll is allowed only when the first row is an account, not the header.
	    setEnableBaseTopOverscroll(items != null && !items.isEmpty() && !((AccountListItem)items.get(0)).isSection());

	    if (!empty) {
	        if (newAdapter) {
		    	setAdapter(adapter);
	        } else {
	        	adapter.notifyDataSetChanged();
	        }
	    } else {
	    	// An empty list detaches the adapter, even one created by this call.
	    	setAdapter(null);
	    }

		onRestoreInstanceState(parcelable);

		// The list takes focus only when some item is enabled, that is, when at least one account
		// row exists.
		setFocusable(adapter.hasEnabledItem());
    }

    static Dialog getDialog(ListViewAccounts view) {
    	return view.dialog;
    }
    
    static void clearDialog(ListViewAccounts view) {
    	view.dialog = null;
    }

    public void setScope(@Nullable AccountProvider scope) {
    	this.scope = scope;
    	reload();
    }

    public void setAccountsEvents(AccountsListener events) {
    	this.accountsEvents = events;
    }
}
