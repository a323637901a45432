/*
 * Shows the signed-in accounts with buttons to add an account or scan a QR code, and signs in from
 * QR results. onCreate binds the views, then calls onLoaded and onOrientationChanged2 to apply
 * strings, divider and overscroll. List reloads are deferred through pendingRefresh: loading,
 * events and orientation changes set the flag, and refreshAccountsIfPending reloads only when the
 * activity is resumed and the list exists, so onResume picks up any reload requested while paused.
 * The add button's visibility follows a config entry whose listener is registered in onCreate and
 * released in onDestroy.
 */
package com.seldezo.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.ibnux.banten.R;

import app.core2.AppState;
import app.core2.UpsellProvider;
import app.language.TextFormatter;
import app.chat.AppServices;
import app.chat.ChatProvider;
import app.chat.SessionManager;
import app.navigation.Destination;
import app.settings2.SettingEntry;
import app.signin.SignInContext;
import app.signin.SignInMethod;
import app.ui.AppGlobals;
import app.ui.CustomizationCallback;
import app.ui.LoginMode;
import app.icons.IconTint;
import app.icons.Icons;
import accounts.ServiceKind;
import app.navigation.ActivityNavigator;
import view.events.SizeListener;
import events.Event;
import androidx.annotation.NonNull;

public class AccountsActivity extends SeldezoActivity implements SizeListener {
	public static final int NO_RESULT = 0;
	/**
	 * Read from the launching intent and forwarded to AddAccountActivity.
	 */
	private boolean welcome;
	private LinearLayoutEx buttonsLayout;
	private ListViewAccounts accountsList;
	private TextView emptyText;
	/**
	 * Set when a sign-out starts from the list, so that event type 0 is treated as its completion.
	 */
	private boolean signingOut;
	private ExtendedFloatingActionButton qrButton;
	private ExtendedFloatingActionButton addButton;
	/**
	 * Deferred-reload flag; it is cleared only when a reload actually runs.
	 */
	private boolean pendingRefresh;
	/**
	 * Kept so the listener added in onCreate can be released in onDestroy; null means no listener
	 * is registered.
	 */
	private SettingEntry<Boolean> addAccountEnabled;

	/**
	 * Launches "add account" UI.
	 *
	 * @param activity A host activity.
	 */
	public static void launchAddAccount(AccountsActivity activity) {
		// if can add new accounts
		if (AppState.getConfig().restrictCreateAccountsEntry().getValue()) {
			// Request code 6 identifies this launch when its result comes back.
			Intent intent = new Intent(activity, AddAccountActivity.class);
			intent.putExtra("welcome", activity.welcome);
			activity.startActivityForResult(intent, 6);
		}
	}

	private void refreshAccountsIfPending() {
		// Does nothing while paused or after onDestroy clears the list; the flag stays set, so a
		// later onResume performs the reload.
		if (isResumed() && pendingRefresh && accountsList != null) {
			pendingRefresh = false;
			accountsList.reload();
		}
	}

	@SuppressLint("RestrictedApi")
	private void updateButtonVisibility() {
		// The layout is null before a successful onCreate and after onDestroy, so calls from the
		// config listener at those times do nothing.
		if (buttonsLayout == null) {
			return;
		}
		addButton.setVisibility(AppState.getConfig().restrictCreateAccountsEntry().getValue() ? View.VISIBLE : View.GONE);
		qrButton.setVisibility(View.VISIBLE);
	}

	@Override
	protected final void onLoaded() {
		// Marked pending first, so the reload runs now if the activity is resumed, or otherwise on
		// the next onResume.
		pendingRefresh = true;
		refreshAccountsIfPending();
		TextFormatter formatter = AppState.getLanguageManager();
		setTitle(formatter.lookupString("accounts_title"));
		if (emptyText != null) {
			emptyText.setText(formatter.lookupString("accounts_empty"));
		}
		if (addButton != null) {
			addButton.setContentDescription(formatter.lookupString("accounts_add"));
		}
		if (qrButton != null) {
			qrButton.setContentDescription(formatter.lookupString("accounts_scan_qr_code"));
		}
	}

	@Override
	public final void showItem(@NonNull Event evt) {
		super.showItem(evt);
		// Reloading is the default; the cases below opt out of it.
		boolean refreshAccounts = true;
		int event = evt.getType();
		switch (event) {
			case 1:
			case 2:
			case 54:
			case 66:
				// These event types keep the default and trigger a reload.
				break;
			// Only a sign-out started here skips the reload and goes home; otherwise the list
			// reloads as usual.
			case 0:
				// sign out finished: go back home
				if (signingOut) {
					refreshAccounts = false;
					hideProgress();
					new ActivityNavigator(this).navigate(new Destination.Home(), null);
					finish();
				}
				break;
			case 100:
				// Type 100 never reloads; it only closes the screen when the client asks for it.
				if (ClientHolder.getClient().shouldCloseAccounts()) {
					finish();
				}
				refreshAccounts = false;
				break;
			default:
				refreshAccounts = false;
		}

		if (refreshAccounts) {
			pendingRefresh = true;
			refreshAccountsIfPending();
		}
	}

	@Override
	public final void onSizeChanged(View view, int oldW, int newH) {
		if (accountsList == null) {
			return;
		}
		// Uses the buttons layout's new height as the list's bottom overscroll.
		accountsList.setOverscrollBottom(newH);
	}

	@Override
	protected final void onOrientationChanged2() {
		if (accountsList == null) {
			return;
		}

		// Rows are recycled and the adapter detached, and a reload is marked, so the list is
		// rebuilt with the new divider and overscroll values.
		ContactRowBinder.recycleListView(accountsList);
		accountsList.setAdapter(null);
		pendingRefresh = true;

		// update list divider
		Drawable divider = SeldezoBaseApplication.getInstance().getListDivider(false, false);
		// Layout requests are suppressed while the divider values change, then enabled again.
		accountsList.setIgnoreRequestLayout(true);
		accountsList.setDivider(divider);
		accountsList.setDividerHeight(SeldezoBaseApplication.getListDividerHeight());
		accountsList.setIgnoreRequestLayout(false);

		// update list overscroll
		int top = SeldezoBaseApplication.getTopOverscroll(!isPortrait());
		// Overscroll values depend on orientation; true is passed in landscape.
		int bottom = SeldezoBaseApplication.getBottomOverscroll(!isPortrait());
		accountsList.setBaseTopOverscroll(top);
		accountsList.setBaseBottomOverscroll(bottom);
		refreshAccountsIfPending();
	}

	@Override
	protected final void onActivityResult(int requestCode, int resultCode, Intent data) {
		// sign in using intent data
		if (resultCode == 16) {
			// Result code 16 carries the QR sign-in data: network URL, username, password, token
			// and token type extras.
			String networkUrl = data.getStringExtra("com.seldezo.networkUrl");
			SessionManager client = ChatProvider.getChat();
			showProgress(AppState.getLanguageManager().lookupString("signing_in"));
			SignInContext context = new SignInContext(SignInMethod.QR);
			// The callback is wrapped to run on the UI thread. Success goes home and closes this
			// screen; failure stays here and shows a toast.
			client.signIn(
				networkUrl,
				null,
				data.getStringExtra("username"),
				data.getStringExtra("password"),
				data.getStringExtra("token"),
				ServiceKind.fromValue(data.getStringExtra("tokenType")),
				false,
				false,
				false,
				CustomizationCallback.wrapOnUiThread(new CustomizationCallback() {
					@Override
					public void onSuccess() {
						hideProgress();
						new ActivityNavigator(AccountsActivity.this).navigate(new Destination.Home(), null);
						AccountsActivity.this.finish();
					}

					@Override
					public void onFailure(@NonNull CustomizationCallback.FetchError error) {
						hideProgress();
						AccountsActivity.this.showToastText(AppState.getLanguageManager().lookupString("initial_setup_download_error"));
					}
				}),
				LoginMode.ADD_ACCOUNT,
				context
			);
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// With no client there is nothing to show, so the screen closes before any layout is
		// inflated.
		if (AppState.getClient() == null) {
			finish();
			return;
		}

		try {
			setContentView(R.layout.activity_accounts);
			accountsList = findViewById(R.id.accounts_list);
			emptyText = findViewById(R.id.accounts_empty);
			buttonsLayout = findViewById(R.id.accounts_buttons);
			addButton = buttonsLayout.findViewById(R.id.accounts_add);
			qrButton = buttonsLayout.findViewById(R.id.accounts_qr);
			// findViewById returns null for a missing id; any missing view counts as a broken
			// layout, which is logged before the screen closes.
			if (accountsList == null || emptyText == null || buttonsLayout == null ||
				addButton == null || qrButton == null) {
				throw new Exception("broken layout");
			}
		} catch (Throwable ex) {
			AppGlobals.getLogSink().error("Can't start the accounts activity", ex);
			finish();
			return;
		}

		UpsellProvider upsell = AppState.getNavigator();
		if (upsell != null) {
			upsell.refresh(false);
		}
		welcome = getIntent().getBooleanExtra("welcome", false);
		accountsList.setEmptyView(emptyText);
		// When the second flag is unset, a sign-out is in progress: progress is shown and event 0
		// finishes the flow. Otherwise the screen closes, and the launch intent is started with
		// FLAG_ACTIVITY_CLEAR_TOP only when the first flag is set.
		accountsList.setAccountsEvents((visible, blank) -> {
			if (!blank.isSet()) {
				showProgress(AppState.getLanguageManager().lookupString("signing_out"));
				signingOut = true;
				return;
			}
			finish();
			Intent i = AppState.createLaunchIntent();
			if (visible.isSet()) {
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
			}
		});
		buttonsLayout.setSizeEvents(this);
		final int iconSize = getResources().getDimensionPixelSize(R.dimen.actionbar_icon_size);
		addButton.setIcon(
			Icons.getDrawableForSize("ic_add_lg", IconTint.WHITE, iconSize));
		addButton.setOnClickListener(new ActivityClickListener(this, 0));
		qrButton.setIcon(
			Icons.getDrawableForSize("ic_qrcode_lg", IconTint.WHITE, iconSize));
		qrButton.setOnClickListener(new AccountsAddClickListener(this));
		// Registered once per instance; released and nulled in onDestroy.
		if (addAccountEnabled == null) {
			addAccountEnabled = AppState.getConfig().restrictCreateAccountsEntry();
			addAccountEnabled.addListener(new AccountsUiTask(this));
		}
		updateButtonVisibility();
		// onLoaded sets the strings and requests the first reload; onOrientationChanged2 then
		// applies divider and overscroll and runs that pending reload if the activity is resumed.
		onLoaded();
		onOrientationChanged2();
	}

	@Override
	public final void onDestroy() {
		super.onDestroy();
		// Rows are recycled before the list reference is dropped.
		ContactRowBinder.recycleListView(accountsList);
		if (addAccountEnabled != null) {
			addAccountEnabled.release();
			addAccountEnabled = null;
		}
		if (buttonsLayout != null) {
			buttonsLayout.setSizeEvents(null);
		}
		// Cleared so that late callbacks hit the null guards instead of reaching destroyed views.
		accountsList = null;
		emptyText = null;
		buttonsLayout = null;
		addButton = null;
		qrButton = null;
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				KeyboardUtils.hideKeyboard(this);
				return true;
		}
		return false;
	}

	@Override
	public final void onResume() {
		super.onResume();
		refreshAccountsIfPending();
		AppServices.getLogger().trackScreen("/Accounts", null);
	}

	/**
	 * Static entry point that lets other classes reapply the add-button visibility.
	 */
	public static void updateButtons(AccountsActivity activity) {
		activity.updateButtonVisibility();
	}
}
