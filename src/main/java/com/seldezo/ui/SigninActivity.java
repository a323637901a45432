/*
 * Runs the sign-in screen: it reads the launching intent into the form and a SessionConfig, checks
 * the typed username, password and network, and hands an Account2 to the SessionManager. A
 * ViewFlipper holds the credentials form at index 0, the account-name list at index 1 and a Webex
 * web sign-in fragment at index 2, and WorkModeToggle is switched between toggle, Webex and
 * account-list modes. Client events arrive through showItem and drive the progress dialog, the
 * error text, the account list and the move to the home screen. The accounts, savedPassword,
 * signInHelper and mode flags are shared by all these paths, and loadIntent runs in onCreate
 * before setContentView.
 */
package com.seldezo.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Lifecycle;

import com.google.android.material.textfield.TextInputLayout;
import com.ibnux.banten.R;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import app.account.Account2;
import accounts.ServiceKind;
import app.channel.ChatEntry;
import app.channel.ChatUser;
import app.chat.AppServices;
import app.chat.Log2;
import app.chat.PendingTarget;
import app.chat.SessionManager;
import app.ui.AccountSettings;
import app.ui.AppGlobals;
import app.ui.LoginMode;
import app.contacts.model.Contact;
import app.core2.AppState;
import app.core2.ImageUtils;
import app.core2.TrackingUrls;
import app.core2.UpsellOrigin;
import app.core2.UpsellProvider;
import app.core2.ServerConfig;
import dagger.hilt.android.AndroidEntryPoint;
import app.navigation.Destination;
import events.Event;
import app.icons.Icons;
import app.language.TextFormatter;
import app.navigation.ActivityNavigator;
import app.request.NameListRequest;
import account.session.SessionConfig;
import account.session.SignInType;
import features.SettingsSource;
import workmode.WorkModeToggle;
import app.signin.SignInContext;
import app.signin.SignInMethod;
import app.core.StringUtils;
import app.util2.DelegatingSettings;
import app.signin2.SignInWebViewFragment;

/**
 * The login screen.
 */
@AndroidEntryPoint
public class SigninActivity extends SigninActivityBase {

	public static final int REQUEST_CODE = 0;

	// Shown in the password field while a saved password is used
	private static final String PASSWORD_PLACEHOLDER = "          ";

	// External

	@Inject
	protected WorkModeToggle workModeToggle;

	/**
	 * Gates every Webex control here: the Webex button, flipper page 2, and the choice of Webex
	 * mode in loadIntent and updateSignInMode.
	 */
	@Inject
	protected SettingsSource webexOption;

	// Controls

	private ViewFlipper flipper;
	private TextInputLayout usernameLayout;
	private EditText usernameEdit;
	private TextInputLayout passwordLayout;
	private EditText passwordEdit;
	private CompoundButton seldezoWorkCheck;
	private TextInputLayout networkLayout;
	private EditText networkEdit;
	private TextView errorText;
	private View forgotPasswordWrapper;
	private Button forgotPasswordButton;
	private Button signInButton;
	private Button webexSignInButton;
	private View workNetworkView;
	private View networkConfiguredView;
	private TextView networkConfiguredLabel;
	private TextView networkConfiguredValue;
	/**
	 * Flipper page 1. showAccountList fills it, and onDestroy recycles it through
	 * ContactRowBinder.recycleListView.
	 */
	private ListViewEx accountList;

	// State

	private SignInSpanHandler upsellLink;
	/**
	 * Created lazily the first time flipper page 2 is enabled with Webex login on, and null
	 * otherwise, so each use outside that branch checks it first.
	 */
	private SignInWebViewFragment webexFragment;
	/**
	 * Kept so that onDestroy can remove exactly this listener from passwordEdit.
	 */
	private TextWatcher passwordWatcher;
	/**
	 * Error shown under the form, as an id and an optional label. It is set from intent extras or
	 * the client's queue, and cleared when a page is enabled or a new sign-in starts.
	 */
	private final PendingTarget signInErrors = new PendingTarget();
	/**
	 * The one account this screen edits. The field is final, so every update goes through
	 * copyFrom, which changes its contents in place.
	 */
	private final Account2 accounts = new Account2();
	/**
	 * Non-null while the account-name list is shown. It switches the title, makes Back return to
	 * the form, and is cleared when a name is picked.
	 */
	private List<String> accountNames;
	/**
	 * Password that came with the account or QR code. While it is non-null, signIn sends it as
	 * stored and the field only shows PASSWORD_PLACEHOLDER. The first user edit after the field
	 * gains focus sets it to null, so the typed text is used instead.
	 */
	private String savedPassword;
	/**
	 * True only from the moment the password field gains focus until it loses focus. It stays
	 * false during programmatic setText, so writing the placeholder never clears savedPassword.
	 */
	private boolean ignorePasswordChanges;
	/**
	 * Mesh flag taken from the intent; while it is true, updateViews hides the work checkbox.
	 */
	private boolean initialMesh;
	/**
	 * Mirrors the work checkbox. In add mode it shows the network input, and signIn then reads and
	 * validates that field.
	 */
	private boolean meshEnabled;
	/**
	 * True when the intent's account extra is empty. The screen then builds a new Account2 instead
	 * of editing the selected one.
	 */
	private boolean addAccountMode;
	/**
	 * Set in signInWithAccount and cleared through clearSignInInProgress. While it is set, further
	 * signInWithAccount calls and the QR button do nothing, and the progress text is the
	 * downloading message.
	 */
	private boolean signInInProgress;
	/**
	 * Picks the upsell origin in openUpsell. onCreate computes it from the initial Guest helper,
	 * before loadIntent can replace that helper.
	 */
	private boolean fromWork;
	/**
	 * Starts as a Guest config. loadIntent replaces it with an OptionalAccount config for the two
	 * add-account contexts, or an AccountSelected config when an account is passed. Its flags
	 * steer visibility, Back handling and the network URL.
	 */
	@NonNull
	private SessionConfig signInHelper = new SessionConfig(
		AppGlobals.getSession(),
		AppGlobals.getCustomizations(),
		SignInType.Guest.INSTANCE);

	@Override
	protected final boolean hasAccountsUi() {
		return true;
	}

	@Override
	protected final void initActionBar() {
		// loadIntent calls this path again, so the Up arrow follows whichever signInHelper the
		// latest intent produced.
		updateWorkModeVisibility(signInHelper.getChooseAccount());
	}

	/**
	 * Resets every localized label, which is why it runs from onCreate, from onResume and on
	 * client event 127. Afterwards it refreshes the progress dialog, the error text and the menu.
	 */
	@Override
	protected final void onLoaded() {
		TextFormatter lang = AppState.getLanguageManager();
		updateTitle();
		usernameLayout.setHint(lang.lookupString("login_username_label"));
		passwordLayout.setHint(lang.lookupString("login_password_label"));
		seldezoWorkCheck.setText(lang.lookupString("login_atwork"));
		String s = lang.lookupString("login_network_label");
		networkLayout.setHint(s);
		networkConfiguredLabel.setText(s);

		// The link is rebuilt on each call. With no UpsellProvider it stays null and the info view
		// is hidden.
		upsellLink = null;
		TextView upsellInfoView = (TextView) findViewById(R.id.login_upsell_info);
		UpsellProvider ups = AppState.getNavigator();
		if (ups != null) {
			upsellLink = new SignInSpanHandler(this, ups);
			Clickify.makeClickable(
				upsellInfoView,
				ups.getAtWorkInfo(),
				ups.getDescription(),
				upsellLink);
		}
		upsellInfoView.setVisibility(upsellLink != null ? View.VISIBLE : View.GONE);

		forgotPasswordButton.setText(lang.lookupString("login_forgot_password"));
		signInButton.setText(lang.lookupString("login_sign_in"));
		webexSignInButton.setText(lang.lookupString("login_continue_with_webex"));

		refreshProgress();
		refreshError();
		supportInvalidateOptionsMenu();
	}

	/**
	 * A new intent goes through the same loadIntent path as the first one, so a repeated launch
	 * can switch the account or mode in place.
	 */
	@Override
	protected final void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		loadIntent(intent);
	}

	private void loadIntent(Intent intent) {
		// A null intent leaves all state unchanged.
		if (intent == null) {
			return;
		}
		String selectedAccount = intent.getStringExtra("account");
		// When ImageUtils.isEmpty reports the account extra empty, the screen enters add-account
		// mode and no account JSON is parsed.
		addAccountMode = ImageUtils.isEmpty(selectedAccount);
		initialMesh = intent.getBooleanExtra("mesh", false);
		meshEnabled = initialMesh;
		seldezoWorkCheck.setChecked(meshEnabled);
		String context = intent.getStringExtra("context");
		// Only these two context values change the helper; any other value keeps the current one.
		if (context != null) {
			if (context.equalsIgnoreCase("add_account")
					|| context.equalsIgnoreCase("add_account_zellowork_btn")) {
				signInHelper = new SessionConfig(
					AppGlobals.getSession(), AppGlobals.getCustomizations(), new SignInType.OptionalAccount(accounts));
			}
		}
		String networkUrl = null;
		if (!addAccountMode) {
			Account2 row = Account2.fromJson(selectedAccount, AppGlobals.getCustomizations());
			// errorCode defaults to -1 when absent. refreshError below shows whatever is stored.
			signInErrors.set(intent.getIntExtra("errorCode", -1), intent.getStringExtra("errorText"));
			String username = null;
			String password = null;
			if (row != null) {
				signInHelper = new SessionConfig(
					AppGlobals.getSession(), AppGlobals.getCustomizations(), new SignInType.AccountSelected(row));
				username = row.getDisplayName();
				password = row.getServerUrl();
				networkUrl = signInHelper.getDisplayName();
			}
			password = ImageUtils.emptyToNull(password);
			// Show this account.
			if (!accounts.isRelatedTo(row)) {
				// Reached only when the intent's account is not related to the one already held,
				// so a repeated intent for the same account keeps what the user typed.
				fillCredentials(username, password, networkUrl);
				accounts.copyFrom(row);
			}
			// Set even when the fields were not refilled. Null here makes signIn read the password
			// field.
			savedPassword = password;
		}
		else {
			// In add mode, a signed-in helper takes the network from the default config's token,
			// falling back to the helper's display name when the token is empty.
			if (signInHelper.getSignedIn()) {
				networkUrl = AppGlobals.getCustomizations().getDefaultConfig().getToken();
				if (StringUtils.isNullOrEmpty(networkUrl)) {
					networkUrl = signInHelper.getDisplayName();
				}
			}
		}

		refreshError();

		// Example: editing an account whose network URL is "abc" while accounts.isBlocked() is
		// true shows "abc" in a read-only row. In add mode only getSkipPrompt() can show the row,
		// and an empty URL always hides it.
		boolean configured = !StringUtils.isNullOrEmpty(networkUrl)
			&& ((!addAccountMode && accounts.isBlocked()) || signInHelper.getSkipPrompt());
		networkConfiguredValue.setText(configured ? networkUrl : null);
		networkConfiguredView.setVisibility(configured ? View.VISIBLE : View.GONE);

		// Webex accounts start in Webex mode when Webex login is on; every other account starts in
		// toggle mode. Neither is animated.
		if (accounts.getServiceType() == ServiceKind.Webex && webexOption.isWebexLoginEnabled()) {
			workModeToggle.setWebexMode(false);
		} else {
			workModeToggle.setToggleMode(false);
		}

		// Runs after the flags above are settled, because updateViews reads addAccountMode,
		// meshEnabled and signInHelper.
		updateViews();
		updateWorkModeVisibility(signInHelper.getChooseAccount());
	}

	@Override
	protected final void updateOverscroll() {
		// Both insets are recomputed from the current orientation.
		accountList.setBaseTopOverscroll(SeldezoBaseApplication.getTopOverscroll(!isPortrait()));
		accountList.setBaseBottomOverscroll(SeldezoBaseApplication.getBottomOverscroll(!isPortrait()));
	}

	/**
	 * The action bar's Up arrow shows while the screen offers a choice of accounts (initActionBar's
	 * part on this screen).
	 */
	private void updateWorkModeVisibility(boolean chooseAccount) {
		setHomeUpVisible(chooseAccount);
	}

	/**
	 * Bound to the Webex button. It switches to Webex mode only when the held account's service
	 * type is Seldezo; otherwise the click changes nothing.
	 */
	void updateWorkMode() {
		if (accounts.getServiceType() == ServiceKind.Seldezo) {
			workModeToggle.setWebexMode(true);
		}
	}

	/**
	 * Updates the visibility of the sign in controls.
	 */
	private void updateViews() {
		// The work checkbox shows only in add mode, when the helper does not skip the prompt and
		// the intent did not preset mesh.
		boolean showWorkCheck = addAccountMode
			&& !signInHelper.getSkipPrompt()
			&& !initialMesh;
		seldezoWorkCheck.setVisibility(showWorkCheck ? View.VISIBLE : View.GONE);

		// Example: add mode, checkbox ticked and no skip prompt shows the network input. Unticking
		// hides it again through meshChecked.
		workNetworkView.setVisibility(
			addAccountMode
				&& meshEnabled
				&& !signInHelper.getSkipPrompt()
			? View.VISIBLE : View.GONE);

		webexSignInButton.setVisibility(webexOption.isWebexLoginEnabled() && (addAccountMode || showWorkCheck) ? View.VISIBLE : View.GONE);

		// The forgot-password row needs a non-empty getPhoneNumber value on the selected network,
		// and is hidden while adding an account with mesh on.
		String phoneNumber = getSelectedNetwork().getPhoneNumber();
		forgotPasswordWrapper.setVisibility(
			!ImageUtils.isEmpty(phoneNumber) && (!meshEnabled || !addAccountMode) ? View.VISIBLE : View.GONE);

		// The password field's IME action is Next when the network field follows it, otherwise
		// Done; onEditorDone turns Done into signIn.
		int imeOptions = workNetworkView.getVisibility() == View.VISIBLE
			? EditorInfo.IME_ACTION_NEXT
			: EditorInfo.IME_ACTION_DONE;
		// Only the low byte, which holds the IME action, is replaced, and the flags above it are
		// kept. Example: existing options 0x10000006 combined with Next (5) give 0x10000005.
		passwordEdit.setImeOptions(imeOptions | (passwordEdit.getImeOptions() & ~0xff));
	}

	/**
	 * Returns the held account's session settings when they are active, otherwise the default
	 * customization config. updateViews and openForgotPassword both read this.
	 */
	private AccountSettings getSelectedNetwork() {
		AccountSettings network = accounts.getSession();
		if (network.isActive()) {
			return network;
		}
		return AppGlobals.getCustomizations().getDefaultConfig();
	}

	/**
	 * Without a client, every event is ignored after the base class has handled it.
	 */
	@Override
	public final void showItem(@NonNull Event e) {
		super.showItem(e);
		SessionManager client = AppState.getClient();
		if (client == null) {
			return;
		}
		switch (e.getCode()) {
			case 0:
			case 22:
			case 72:
				// These codes only refresh the progress dialog.
				refreshProgress();
				break;
			case 1:
			case 141:
				// Navigates home only while the screen is alive, then finishes it, which removes
				// it from the back stack.
				if (!isAlive()) {
					break;
				}
				new ActivityNavigator(this).navigate(new Destination.Home(), null);
				finish();
				break;
			case 2:
				// The client's error is copied before clearQueue empties it. The dialog is then
				// hidden and the text shown, and a shown Webex fragment's view model is reset.
				signInErrors.copyFrom(client.getEventQueue());
				client.log("sign in failed");
				client.clearQueue();
				hideProgress();
				refreshError();
				if (workModeToggle.isShown() && webexFragment != null) {
					webexFragment.getViewModel().reset();
				}
				break;
			case 113:
				refreshProgress();
				// The event must be a NameListRequest, since it is cast. Its names switch the
				// screen to account-list mode with animation.
				accountNames = ((NameListRequest) e).getNames();
				updateSignInMode(true);
				break;
			case 127:
				onLoaded();
				break;
		}
	}

	@Override
	protected final void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_SIGNIN is handled, and data is read without a null check, so that result
		// must carry an intent.
		if (resultCode == QRCodeCaptureActivity.RESULT_SIGNIN) {
			// QR code
			savedPassword = ImageUtils.emptyToNull(data.getStringExtra("password"));
			String username = data.getStringExtra("username");
			String token = data.getStringExtra("token");
			ServiceKind tokenType = ServiceKind.fromValue(data.getStringExtra("tokenType"));
			String networkUrl = data.getStringExtra("com.seldezo.networkUrl");
			// Built with DelegatingSettings and the QR password as given. The token and its type
			// are applied only when a token is present, and auth tokens only when the session has
			// a certificate.
			Account2 row = new Account2(username, savedPassword, networkUrl, DelegatingSettings.INSTANCE);
			if (!StringUtils.isNullOrEmpty(token)) {
				row.setTokenAndType(token, tokenType);
				if (row.getSession().hasCertificate()) {
					row.setUseAuthTokens(true);
				}
			}
			// accounts and the form take the QR values before the sign-in starts, so they stay on
			// screen if it fails.
			accounts.copyFrom(row);
			fillCredentials(username, savedPassword, networkUrl);
			signInWithAccount(row, networkUrl, new SignInContext(SignInMethod.QR), null);
		}
	}

	@SuppressLint({"InlinedApi", "InflateParams"})
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		UpsellProvider ups = AppState.getNavigator();
		if (ups != null) {
			ups.refresh(false);
		}

		View root = null;
		ImageButtonEx network_qr_button = null;
		// Throwable is caught, so a failed inflate, a bad cast and the null check below all end in
		// one log entry and finish().
		try {
			LayoutInflater inflater = getLayoutInflater();
			root = inflater.inflate(R.layout.activity_signin, null);

			flipper = (ViewFlipper) root.findViewById(R.id.login_flipper);
			// Child 0 is the credentials form and child 1 the account list; page 2 is the Webex
			// fragment handled in onEnable.
			View main = flipper.getChildAt(0);
			accountList = (ListViewEx)flipper.getChildAt(1);
			usernameLayout = (TextInputLayout) main.findViewById(R.id.login_username);
			if (usernameLayout != null) {
				usernameEdit = usernameLayout.getEditText();
			}
			passwordLayout = (TextInputLayout) main.findViewById(R.id.login_password);
			if (passwordLayout != null) {
				passwordEdit = passwordLayout.getEditText();
			}
			seldezoWorkCheck = (CompoundButton) main.findViewById(R.id.login_seldezo_work);
			workNetworkView = main.findViewById(R.id.login_seldezo_work_network);
			networkLayout = (TextInputLayout) workNetworkView.findViewById(R.id.login_network);
			networkEdit = networkLayout.getEditText();
			networkConfiguredView = main.findViewById(R.id.login_network_configured);
			networkConfiguredLabel = (TextView) networkConfiguredView.findViewById(R.id.login_network_configured_label);
			networkConfiguredValue = (TextView) networkConfiguredView.findViewById(R.id.login_network_configured_value);
			errorText = (TextView) main.findViewById(R.id.login_error);
			forgotPasswordWrapper = main.findViewById(R.id.login_forgot_password_wrapper);
			forgotPasswordButton = (Button) forgotPasswordWrapper.findViewById(R.id.login_forgot_password);
			signInButton = (Button) main.findViewById(R.id.login_signin);
			webexSignInButton = (Button) main.findViewById(R.id.login_signin_with_webex);
			network_qr_button = (ImageButtonEx) main.findViewById(R.id.login_network_qr_button);
			// The rest of the class dereferences these controls without checks, so each one found
			// here must be non-null.
			if (flipper == null || accountList == null
				|| usernameLayout == null || usernameEdit == null
				|| passwordLayout == null || passwordEdit == null
				|| seldezoWorkCheck == null || workNetworkView == null
				|| networkLayout == null || networkEdit == null
				|| network_qr_button == null
				|| networkConfiguredView == null
				|| networkConfiguredLabel == null
				|| networkConfiguredValue == null
				|| forgotPasswordWrapper == null
				|| forgotPasswordButton == null
				|| errorText == null
				|| signInButton == null
				|| webexSignInButton == null) {
				throw new Exception("can't find a control");
			}
		} catch (Throwable ex) {
			Log2.logException("Can't start the sign in activity", ex);
			finish();
			return;
		}

		// Enabling any page clears the error. Page 0 also focuses the username, and page 2 manages
		// the Webex fragment.
		flipper.setEvents(new TabListener() {
			@Override
			public void onEnable(int index) {
				signInErrors.clear();
				refreshError();
				if (index == 0) {
					requestFocus(usernameEdit);
				}
				if (index == 2) {
					if (webexOption.isWebexLoginEnabled()) {
						// On the first enable, the fragment is added and shown, then a posted task
						// raises it to RESUMED on a later loop pass and posts the Webex callback.
						// The isDestroyed check skips that task if the screen was torn down
						// meanwhile.
						if (webexFragment == null) {
							webexFragment = new SignInWebViewFragment();
							getSupportFragmentManager()
								.beginTransaction()
								.add(R.id.signInFragmentWebex, webexFragment, "webex")
								.show(webexFragment)
								.commit();
							AppState.getUiRunner().post(
								new Runnable() {
									@Override
									public void run() {
										if (!isDestroyed() && webexFragment != null) {
											getSupportFragmentManager()
												.beginTransaction()
												.setMaxLifecycle(webexFragment, Lifecycle.State.RESUMED)
												.show(webexFragment)
												.commit();
											// A signed-in Webex account then signs in here.
											AppState.getUiRunner().post(new ActivityActionRunnable2(new WebexCallback(SigninActivity.this), 0));
										}
									}
								}
							);
						}
						// Runs on every enable of page 2, including the first.
						getSupportFragmentManager()
							.beginTransaction()
							.setMaxLifecycle(webexFragment, Lifecycle.State.RESUMED)
							.show(webexFragment)
							.commit();
					}
				}
				else {
					// Leaving page 2 hides the fragment and caps it at STARTED instead of removing
					// it, so the same instance is reused on the next visit.
					if (webexFragment != null) {
						getSupportFragmentManager()
							.beginTransaction()
							.hide(webexFragment)
							.setMaxLifecycle(webexFragment, Lifecycle.State.STARTED)
							.commit();
					}
				}
			}

			@Override
			public void onShow(int index) {
				// The list is rebuilt each time page 1 shows, so accountNames must already be set.
				if (index == 1) {
					showAccountList();
				}
			}

			@Override
			public void onHide(int index) {
				KeyboardUtils.hideKeyboard(SigninActivity.this);
			}

			@Override
			public void onDisable(int index) {
			}
		});

		ignorePasswordChanges = false;
		workModeToggle.setToggleMode(false);
		errorText.setLinksClickable(true);
		errorText.setMovementMethod(LinkMovementMethod.getInstance());
		usernameEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		fromWork = signInHelper.getSignedIn() || getIntent().getBooleanExtra("mesh", false);
		// loadIntent needs the controls bound above, and runs before setContentView so the first
		// frame already shows the intent's values.
		loadIntent(getIntent());

		setContentView(root);

		seldezoWorkCheck.setOnCheckedChangeListener(
			new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					meshChecked(isChecked);
				}
			}
		);
		if (webexOption.isWebexLoginEnabled()) {
			// Registered only when Webex login is enabled.
			webexSignInButton.setOnClickListener((View v) -> updateWorkMode());
		}

		// The password and network fields both sign in on Done. Any other action returns false and
		// keeps the default behaviour.
		TextView.OnEditorActionListener lnr = (v, actionId, event) -> onEditorDone(actionId);
		// Usernames are capped at 64 characters.
		usernameEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(64)});
		passwordEdit.setOnEditorActionListener(lnr);
		networkEdit.setOnEditorActionListener(lnr);

		Icons.INSTANCE.setDrawable(network_qr_button, "ic_qrcode");
		network_qr_button.setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Ignored while a sign-in is running.
					if (!signInInProgress) {
						new QRCodeLauncher(SigninActivity.this).start();
					}
				}
			}
		);

		forgotPasswordButton.setOnClickListener(new ClickDispatcher4(this, 2));

		signInButton.setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					signIn();
				}
			}
		);
		passwordEdit.setOnFocusChangeListener(
			new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					// Losing focus puts the placeholder back; gaining focus clears it so the user
					// starts from an empty field.
					setPasswordPlaceholder(!hasFocus);
				}
			}
		);
		passwordEdit.addTextChangedListener(passwordWatcher = new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Only user edits made while the field has focus drop the saved password. The
				// placeholder writes happen while the flag is false.
				if (ignorePasswordChanges()) {
					savedPassword = null;
				}
			}
		});

		usernameEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		accountList.setOnItemClickListener(
			new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// The item id is used as the list index.
					onAccountSelected(id);
				}
			}
		);
		// onLoaded runs once every control is set. updateSignInMode(false) then picks the starting
		// mode without animation.
		onLoaded();

		updateOverscroll();
		updateSignInMode(false);
		if (addAccountMode) {
			requestFocus(usernameEdit);
		} else {
			// In edit mode, error id 50 from the intent moves focus to the password field.
			if (signInErrors.getId() == 50) {
				requestFocus(passwordEdit);
			}
		}
	}

	@Override
	protected final void onSaveInstanceState(@NonNull Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public final boolean onCreateOptionsMenu(@NonNull Menu menu) {
		return true;
	}

	@Override
	public final boolean onPrepareOptionsMenu(@NonNull Menu menu) {
		// The menu is rebuilt on every prepare. If inflation fails, the menu stays empty and the
		// failure is logged.
		menu.clear();
		MenuInflater inflater = getMenuInflater();
		try {
			inflater.inflate(R.menu.signin, menu);
		} catch (Throwable ex) {
			Log2.logException("Can't inflate base options menu", ex);
			return true;
		}

		TextFormatter lang = AppState.getLanguageManager();

		MenuItem item = UiUtils.findMenuItem(menu, R.id.menu_options);
		if (item != null) {
			item.setVisible(true);
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
			item.setTitle(lang.lookupString("menu_options"));
		}
		item = UiUtils.findMenuItem(menu, R.id.menu_exit);
		if (item != null) {
			item.setVisible(true);
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
			item.setTitle(lang.lookupString("menu_exit"));
		}
		return true;
	}

	@Override
	public final boolean onKeyDown(int keyCode, KeyEvent event) {
		// Keys are swallowed once the screen is no longer alive. Back goes through handleBack
		// before the base class sees it.
		if (!isAlive()) {
			return true;
		}
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				if (handleBack()) {
					return true;
				}
				break;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Back is handled in order. Without an account choice, the screen finishes with result 18.
	 * Otherwise the Webex fragment may consume Back, then an open account list closes, then a
	 * Seldezo account with the toggle off returns to toggle mode. false lets the caller go on.
	 */
	private boolean handleBack() {
		if (!signInHelper.getChooseAccount()) {
			setResult(18);
			finish();
			return true;
		}
		if (webexFragment != null && webexFragment.handleBackPress()) {
			return true;
		}
		if (accountNames != null) {
			accountNames = null;
			updateSignInMode(true);
			return true;
		}
		if (accounts.getServiceType() == ServiceKind.Seldezo && !workModeToggle.isToggleOn()) {
			workModeToggle.setToggleMode(true);
			return true;
		}

		return false;
	}

	@Override
	public final boolean onOptionsItemSelected(@NonNull MenuItem item) {
		int id = item.getItemId();
		switch(id) {
			// Up follows the same steps as Back, and finishes the screen when none of them
			// applies.
			case android.R.id.home:
				if (!handleBack()) {
					finish();
					KeyboardUtils.hideKeyboard(this);
				}
				return true;
			default:
				return handleBaseMenuItem(item);
		}
	}

	@Override
	public final void onResume() {
		super.onResume();
		// Each resume logs the screen view and reloads all texts.
		AppServices.getLogger().trackScreen("/Signin", null);
		onLoaded();
	}

	@Override
	public final void onPause() {
		super.onPause();
		// The keyboard is hidden only when the screen is finishing, not on every pause.
		if (isFinishing()) {
			KeyboardUtils.hideKeyboard(this);
		}
	}

	@Override
	public final void onDestroy() {
		// Removes the password watcher and flipper callbacks, and nulls every control and the
		// fragment. Later calls to updateSignInMode see a null flipper and return.
		super.onDestroy();

		ContactRowBinder.recycleListView(accountList);
		if (passwordEdit != null && passwordWatcher != null) {
			passwordEdit.removeTextChangedListener(passwordWatcher);
		}
		passwordWatcher = null;
		UiUtils.clearActivityViews(this);
		upsellLink = null;
		if (flipper != null) {
			flipper.setEvents(null);
		}
		flipper = null;
		usernameLayout = null;
		usernameEdit = null;
		passwordLayout = null;
		passwordEdit = null;
		seldezoWorkCheck = null;
		networkLayout = null;
		networkEdit = null;
		errorText = null;
		forgotPasswordWrapper = null;
		forgotPasswordButton = null;
		signInButton = null;
		webexSignInButton = null;
		workNetworkView = null;
		networkConfiguredView = null;
		networkConfiguredLabel = null;
		networkConfiguredValue = null;
		accountList = null;
		webexFragment = null;
	}

	public static void openUpsell(SigninActivity activity, UpsellProvider provider) {
		// Screens entered with a signed-in helper or the mesh extra open the work upsell; all
		// others open the consumer one.
		activity.startActivity(provider.createIntent(activity.fromWork
			? UpsellOrigin.FROM_SELDEZO_WORK_SIGNIN
			: UpsellOrigin.FROM_CONSUMER_SIGNIN));
	}

	private void refreshError() {
		SessionManager client = AppState.getClient();
		CharSequence error = "";
		// A non-empty label wins. Otherwise the text is formatted from the id, using the current
		// user's session when a client exists. An empty result hides the view.
		if (signInErrors.hasId()) {
			error = signInErrors.getLabel();
			if (ImageUtils.isEmpty(error)) {
				error = AppState.getLanguageManager().formatError(signInErrors.getId(), client != null ? client.getCurrentUser().getSession() : null);
			}
		}
		errorText.setText(error);
		errorText.setVisibility(ImageUtils.isEmpty(error) ? View.GONE : View.VISIBLE);
		// While the toggle is shown, the same text also appears as a toast.
		if (workModeToggle.isShown()) {
			showToastText(error);
		}
	}

	private void refreshProgress() {
		SessionManager client = AppState.getClient();
		if (client == null) {
			return;
		}

		boolean canCancel = false;
		boolean isSigningIn = false;
		String progress = null;
		TextFormatter lang = AppState.getLanguageManager();
		// Three outcomes. This screen's own sign-in shows the download text with no cancel action.
		// An active client session shows signing-in or cancelling text with a cancel action.
		// Anything else hides the dialog.
		if (isAlive()) {
			if (signInInProgress) {
				progress = lang.lookupString("initial_setup_downloading");
			} else if (client.isSessionActive()) {
				canCancel = true;
				// This is true when client.isSigningIn() is true. It picks the progress text and
				// enables the dialog's positive button.
				isSigningIn = client.isSigningIn();
				progress = isSigningIn ? lang.lookupString("signing_in") : lang.lookupString("cancelling_sign_in");
			}
		}
		if (progress != null) {
			showProgress(progress, canCancel ? new RunnableDispatcher2(client, 4) : null);
			BaseDialog dlg = getProgressDialog();
			if (dlg != null && dlg.dialog != null) {
				dlg.setPositiveEnabled(isSigningIn);
			}
		} else {
			hideProgress();
		}
	}

	private void updateTitle() {
		// The title follows accountNames, so each mode change calls this again.
		setTitle(AppState.getLanguageManager().lookupString(accountNames != null ? "login_select_account_title": "login_title"));
	}

	private void updateSignInMode(boolean animations) {
		if (!isAlive() || flipper == null) {
			return;
		}
		// Checked in order: account list first, then Webex mode for Webex accounts with the option
		// on, then toggle mode if it is enabled. If none applies, the mode is left unchanged.
		if (accountNames != null) {
			workModeToggle.setAccountListMode(animations);
		} else if (accounts.getServiceType() == ServiceKind.Webex && webexOption.isWebexLoginEnabled()) {
			workModeToggle.setWebexMode(animations);
		} else if (workModeToggle.isToggleEnabled()) {
			workModeToggle.setToggleMode(animations);
		}
		supportInvalidateOptionsMenu();
		updateTitle();
	}

	/**
	 * Writes the fields with ignorePasswordChanges off and restores it afterwards, so these writes
	 * never clear savedPassword. Example: a password of "x" puts the run of spaces in the field,
	 * not "x"; null leaves the field empty.
	 */
	private void fillCredentials(String username, String password, String networkUrl) {
		boolean old = ignorePasswordChanges;
		ignorePasswordChanges = false;

		usernameEdit.setText(username != null ? username : "");
		usernameEdit.selectAll();
		passwordEdit.setText(password != null ? PASSWORD_PLACEHOLDER : "");
		networkEdit.setText(networkUrl != null ? networkUrl : "");

		ignorePasswordChanges = old;
		requestFocus(usernameEdit);
	}

	void signIn() {
		// Validates the username, then the password, then the network, stopping at the first
		// failure with focus and a toast carrying error ids 28 to 31. It then builds or updates
		// the account and asks the client to refresh it.
		if (!ensureLifecycleRegistered()) {
			return;
		}

		KeyboardUtils.hideKeyboard(this);

		if (signInErrors.hasId()) {
			signInErrors.clear();
			refreshError();
		}
		SessionManager client = AppState.getClient();
		if (client == null) {
			return;
		}

		String username = usernameEdit.getText().toString();
		if (ImageUtils.isEmpty(username)) {
			KeyboardUtils.focusWhenWindowReady(usernameEdit);
			showToastText(AppState.getLanguageManager().formatError(28, client.getCurrentUser().getSession()));
			return;
		}

		// A saved password is sent as stored. A typed one is passed through encodeString before it
		// goes into the account.
		String password = savedPassword;
		boolean isClearPassword = true;
		if (password == null) {
			isClearPassword = false;
			password = passwordEdit.getText().toString();
		}
		if (ImageUtils.isEmpty(password)) {
			KeyboardUtils.focusWhenWindowReady(passwordEdit);
			showToastText(AppState.getLanguageManager().formatError(29, client.getCurrentUser().getSession()));
			return;
		}

		String networkUrl = signInHelper.getDisplayName();
		// The network field is read only with mesh on, and only when the helper has no name or is
		// not signed in. A null result from normalizeWebUrl rejects the value.
		if (meshEnabled && (ImageUtils.isEmpty(networkUrl) || !signInHelper.getSignedIn())) {
			networkUrl = networkEdit.getText().toString();
			if (ImageUtils.isEmpty(networkUrl)) {
				KeyboardUtils.focusWhenWindowReady(networkEdit);
				showToastText(AppState.getLanguageManager().formatError(30, null));
				return;
			}
			networkUrl = ServerConfig.normalizeWebUrl(networkUrl);
			if (networkUrl == null) {
				KeyboardUtils.focusWhenWindowReady(networkEdit);
				showToastText(AppState.getLanguageManager().formatError(31, null));
				return;
			}
		}

		SignInContext signInContext = new SignInContext(SignInMethod.MANUAL);
		Account2 row;
		if (addAccountMode) {
			// An empty network URL selects the default config; any other URL selects
			// DelegatingSettings.
			AccountSettings customizations = StringUtils.isNullOrEmpty(networkUrl)
				? AppGlobals.getCustomizations().getDefaultConfig()
				: DelegatingSettings.INSTANCE;
			row = new Account2(
				username,
				!isClearPassword ? app.util2.StringUtils.encodeString(password) : password,
				networkUrl,
				customizations);
			// A blocked new account goes straight to signInWithAccount and leaves accounts
			// unchanged.
			if (row.isBlocked()) {
				signInWithAccount(row, networkUrl, signInContext, null);
				return;
			}
		} else {
			// In edit mode, a copy of the held account gets the new username and password, and
			// then replaces the contents of accounts.
			row = new Account2();
			row.copyFrom(accounts);
			row.setUsername(username);
			row.setPassword(!isClearPassword ? app.util2.StringUtils.encodeString(password) : password);
		}
		accounts.copyFrom(row);
		client.refreshAccount(row, signInContext, null);
	}

	private void signInWithAccount(accounts.Account2 row, String networkUrl, SignInContext signInContext, @Nullable Runnable ex) {
		// Returns at once if a sign-in is already running or there is no client.
		if (signInInProgress) {
			return;
		}
		SessionManager client = AppState.getClient();
		if (client == null) {
			return;
		}
		// Marked as running before refreshProgress, so the dialog shows the download text. The
		// callback receives the optional runnable, and add mode passes LoginMode.ADD_ACCOUNT.
		signInInProgress = true;
		refreshProgress();
		client.signIn(
			networkUrl,
			null,
			row.getDisplayName(),
			row.getServerUrl(),
			row.getToken(),
			row.getServiceType(),
			false,
			false,
			false,
			new SigninCallback(
				SigninActivity.this,
				ex
			),
			addAccountMode ? LoginMode.ADD_ACCOUNT : null,
			signInContext
		);
	}

	void setPasswordPlaceholder(boolean value) {
		// true, on blur, clears the flag before writing the placeholder. false, on focus, clears
		// the field first and only then sets the flag. Either way these writes do not drop
		// savedPassword, and the text is touched only when a saved password exists.
		if (value) {
			ignorePasswordChanges = false;
		}
		if (savedPassword != null) {
			passwordEdit.setText(value ? PASSWORD_PLACEHOLDER : "");
		}
		if (!value) {
			ignorePasswordChanges = true;
		}
	}

	void meshChecked(boolean isChecked) {
		meshEnabled = isChecked;
		updateViews();
		// Ticking the box moves focus to the network field once the window is ready.
		if (isChecked) {
			KeyboardUtils.focusWhenWindowReady(networkEdit);
		}
	}

	private void requestFocus(@Nullable EditText ctrl) {
		// A null control, or a screen that is no longer alive, is skipped. Otherwise focus is
		// requested 100 ms later on the UI runner.
		if (ctrl != null && isAlive()) {
			AppState.getUiRunner().postDelayed(new Runnable() {
				@Override
				public void run() {
					KeyboardUtils.focusWhenWindowReady(ctrl);
				}
			}, 100);
		}
	}

	private boolean ignorePasswordChanges() {
		return ignorePasswordChanges;
	}

	void showAccountList() {
		ArrayList list = new ArrayList<>();
		// Each name becomes an offline ChatUser bound in ADD_CONTACT mode, with the theme flag
		// taken from night mode. accountNames must be non-null here.
		for (int i = 0; i < accountNames.size(); i++) {
			ChatEntry entry = new ChatUser(accountNames.get(i));
			entry.setOnline(false);
			ContactRowBinder binder = new ContactItem();
			binder.setItem(entry, ContactRowBinder.ListMode.ADD_CONTACT, true, !isNightMode());
			list.add(binder);
		}
		ItemListAdapter adapter = new ItemListAdapter();
		adapter.setItems(list);
		accountList.setAdapter(adapter);
	}

	/**
	 * Passes the selected network's getPhoneNumber value to buildUtmUrl with the source
	 * "signin_forgot_password" and opens the result. An empty value opens nothing.
	 */
	static void openForgotPassword(SigninActivity activity) {
		Intent i = new Intent(Intent.ACTION_VIEW);
		String phoneNumber = activity.getSelectedNetwork().getPhoneNumber();
		if (!ImageUtils.isEmpty(phoneNumber)) {
			i.setData(Uri.parse(TrackingUrls.INSTANCE.buildUtmUrl(phoneNumber, "signin_forgot_password", "")));
			activity.startActivity(i);
		}
	}

	/**
	 * This and the static helpers below expose private state and methods of the activity to other
	 * classes in the package.
	 */
	static void clearSignInInProgress(SigninActivity activity) {
		activity.signInInProgress = false;
	}

	static void startSignIn(SigninActivity activity, accounts.Account2 account, String url, SignInContext signInContext, Runnable runnable) {
		activity.signInWithAccount(account, url, signInContext, runnable);
	}

	static void updateProgress(SigninActivity activity) {
		activity.refreshProgress();
	}

	boolean onEditorDone(int actionId) {
		if (actionId == EditorInfo.IME_ACTION_DONE) {
			signIn();
			return true;
		}
		return false;
	}

	void onAccountSelected(long id) {
		int index = (int)id;
		ItemListAdapter adapter = AdapterUtils.getAdapterOf(accountList);
		// Ids outside the adapter's range are ignored. A valid pick fills the username, returns to
		// the form and signs in right away.
		if (adapter != null && index >= 0 && index < adapter.getCount()) {
			Contact contact = ((ContactItem) adapter.getItem(index)).item;
			usernameEdit.setText(contact != null ? contact.getName() : "");
			accountNames = null;
			updateSignInMode(true);
			signIn();
		}
	}

	@SuppressLint("InflateParams")
	/**
	 * Hands the activity to the posted task that observes the Webex sign-in state.
	 */
	static final class WebexCallback {
		final SigninActivity activity;

		WebexCallback(SigninActivity activity) {
			this.activity = activity;
		}
	}

	/**
	 * Returns null until page 2 has been enabled with Webex login on, and again after onDestroy.
	 */
	static SignInWebViewFragment getWebexFragment(SigninActivity activity) {
		return activity.webexFragment;
	}

	/**
	 * Row binder for the account list: view type 1, the icon is always shown, the name comes from
	 * the contact, and the title comes from getProfileName with the name as fallback.
	 */
	private static final class ContactItem extends ContactRowBinder {

		@Override
		public final int getViewType() {
			return 1;
		}

		@Override
		protected final boolean shouldShowIcon(boolean lightTheme) {
			return true;
		}

		@Override
		protected final CharSequence getNameText() {
			Contact contact = item;
			return contact != null ? contact.getName() : null;
		}

		@Override
		protected final CharSequence getTitleText() {
			Contact contact = item;
			return contact != null ? ContactTileBinder.getProfileName(contact, contact.getName()) : null;
		}

	}

}
