/*
 * Collects a username, password, email and phone number, validates them locally, and starts one of
 * two jobs: a username availability check posted as a PairCallTask, or account creation in
 * SignupActivityState's background task. The checkingUsername and creatingAccount flags block new
 * requests while a job runs, and the progress shown when a job starts is hidden when its result
 * arrives. Email and phone are prefilled when empty: once in onCreate and again when the matching
 * permission is granted after onResume's request. The static methods let listeners and callbacks
 * outside the class reach the private fields and steps.
 */
package com.seldezo.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.android.material.textfield.TextInputLayout;

import accounts.Account2;
import app.addressbook.AddressBookProvider;
import app.channel.ChatEntry;
import app.chat.AppServices;
import app.chat.ChatProvider;
import app.chat.PairCallTask;
import app.chat.PasswordChecker;
import app.chat.SessionManager;
import app.chat.UiAction;
import app.chat.UsernameValidator;
import app.dispatch.DispatchClickListener2;
import com.ibnux.banten.R;
import com.seldezo.onboarding.view.SignupClickListener;
import app.core.BaseTask;
import app.core.StringUtils;
import app.connection.KeepaliveListener;
import app.core2.AppState;
import app.core2.DeviceInfo2;
import app.core2.ImageUtils;
import events.ErrorEvent;
import events.Event;
import app.ui.AppGlobals;
import app.language.TextFormatter;
import app.navigation.Destination;
import app.navigation.ActivityNavigator;
import app.contacts.SessionGate;

import java.util.HashSet;

/**
 * Sign-up form. The username check and account creation run asynchronously, and their results
 * arrive through showItem and the static callbacks.
 */
public class SignupActivity extends SeldezoActivity {
	private EditText usernameField;
	private EditText passwordField;
	private EditText emailField;
	private EditText phoneField;
	private TextView consentText;
	private Button checkUsernameButton;
	private Button createButton;
	private TextInputLayout usernameLayout;
	private TextInputLayout passwordLayout;
	private TextInputLayout emailLayout;
	private TextInputLayout phoneLayout;
	/**
	 * While either flag is set, checkUsername and submitSignup return at once. checkingUsername is
	 * cleared by showItem cases 19, 20 and 80. creatingAccount is cleared by showUsernameError,
	 * onCreateResult and clearCreatingAccount.
	 */
	private boolean checkingUsername;
	private boolean creatingAccount;
	/**
	 * Set by submitSignup and read later by the background task through activity.username and
	 * activity.password; they start as "", so a read before any submit gets an empty string.
	 */
	private String username = "";
	private String password = "";

	// Constants.
	public static final int NO_FLAGS = 0;

	/***
	 * Checks username for uniqueness.
	 */
	public static void checkUsername(final SignupActivity activity) {
		if (activity.checkingUsername || activity.creatingAccount) {
			return;
		}

		String username = activity.usernameField.getText().toString();
		TextFormatter lm = AppState.getLanguageManager();

		// Checks run in order: length, format, then reserved name. For example, "" gives error 28,
		// "bob" (3 characters) gives 26, and an invalid five-character name gives 24; each failure
		// only shows a toast, with no focus change.
		if (username.length() < 5) {
			CharSequence message;
			if (username.length() == 0) {
				message = lm.formatError(28, null);
			}
			else {
				message = lm.formatError(26, null);
			}
			activity.showToastText(message);
			return;
		}
		if (!UsernameValidator.isValidUsername(username)) {
			activity.showToastText(lm.formatError(24, null));
			return;
		}
		if (ChatEntry.isLinuxoidName(username)) {
			activity.showToastText(lm.formatError(3, null));
			return;
		}

		// Start the username check.
		activity.checkingUsername = true;
		activity.showProgress(AppState.getLanguageManager().lookupString("signup_checking"));
		SessionManager chat = ChatProvider.getChat();
		// The availability answer is not returned here; the progress stays until a result event
		// clears checkingUsername.
		chat.postTask(new PairCallTask(chat, username, 0));
	}

	/***
	 * Displays an error message and focuses the control where the error was found.
	 * 
	 * @param code
	 *            Error code.
	 * @param message
	 *            Supplementary message (optional).
	 */
	static void showUsernameError(SignupActivity activity, int code, String message) {
		if (!activity.isAlive()) {
			return;
		}
		// Only creatingAccount is reset here; checkingUsername is left as it is.
		activity.creatingAccount = false;
		activity.hideProgress();

		// A non-empty supplied message wins over the text derived from the code. Focus then
		// follows the code: 3 and 24 go to the username field, 37 to the password field, and any
		// other code changes nothing.
		CharSequence text = message;
		if (ImageUtils.isEmpty(text)) {
			text = AppState.getLanguageManager().formatError(code, null);
		}
		activity.showToastText(text);

		switch (code) {
			case 3:
			case 24:
				activity.usernameField.requestFocus();
				break;
			case 37:
				activity.passwordField.requestFocus();
				break;
			default:
				break;
		}
	}

	/***
	 * The account was created successfully.
	 */
	static void onCreateResult(final SignupActivity activity, Account2 account) {
		// When the activity is gone, the result is dropped entirely, including the client call.
		if (!activity.isAlive()) {
			return;
		}

		activity.creatingAccount = false;
		SessionManager client = AppState.getClient();
		if (client != null) {
			client.removeAccount(account);
		}
		// The new account signs in (the client's removeAccount) before the activity leaves for the
		// home screen.
		activity.completeSignup();
	}

	/***
	 * Opens the home screen and closes the activity.
	 */
	private void completeSignup() {
		// Progress is hidden before leaving; finish after navigating removes this screen from the
		// back stack. Event type 2 in showItem also ends up here.
		hideProgress();
		ActivityNavigator nav = new ActivityNavigator(this);
		nav.navigate(new Destination.Home(), null);
		finish();
	}

	/***
	 * Fills the email field.
	 */
	private void prefillEmail() {
		// Fills the field only while it is empty, so typed text is never replaced; a null value
		// from the provider leaves the field blank.
		if (emailField.getText().length() == 0) {
			AddressBookProvider bp = new AddressBookProvider();
			String email = bp.getLabel();
			if (email != null)
				emailField.setText(email);
		}
	}

	/***
	 * Fills the phone number field.
	 */
	private void prefillPhone() {
		if (phoneField.getText().length() == 0) {
			String phoneNumber = DeviceInfo2.getPhoneNumber();
			if (phoneNumber != null)
				phoneField.setText(phoneNumber);
		}
	}

	/** The create button's click (SignupClickListener). */
	public static void handleSubmitButtonClick(SignupActivity activity) {
		activity.submitSignup();
	}

	/***
	 * Submit the sign up form.
	 */
	private void submitSignup() {
		// Returns silently while either job runs, so repeated taps start only one request.
		if (checkingUsername || creatingAccount)
			return;

		if (!this.ensureLifecycleRegistered())
			return;

		// The fields are saved before validation, so even a rejected submit replaces the previous
		// username and password.
		username = usernameField.getText().toString();
		password = passwordField.getText().toString();
		String email = emailField.getText().toString();
		String phone = phoneField.getText().toString();

		TextFormatter lm = AppState.getLanguageManager();

		// The username rules match checkUsername, except that the reserved-name check is not
		// repeated here and the field takes focus.
		if (username.length() < 5) {
			showToastText(lm.formatError(username.length() == 0 ? 28 : 26, null));
			usernameField.requestFocus();
			return;
		}

		if (!UsernameValidator.isValidUsername(username)) {
			showToastText(lm.formatError(24, null));
			usernameField.requestFocus();
			return;
		}

		// A strength of 0 means the password is accepted. Otherwise an empty password gives error
		// 29, and any other gets a message built from the strength result and the configured
		// password rules.
		int passwordStrength = PasswordChecker.computeStrength(password, false);
		if (passwordStrength != 0) {
			CharSequence message;
			if (password.length() == 0) {
				message = lm.formatError(29, null);
			}
			else {
				message = lm.formatPasswordResult(passwordStrength, AppGlobals.getCustomizations().getPasswordRules());
			}
			showToastText(message);
			passwordField.requestFocus();
			return;
		}
		
		// Only the email is validated; the phone number is passed on unchecked.
		if (!StringUtils.isEmailAddress(email)) {
			showToastText(lm.lookupString("error_invalid_email"));
			emailField.requestFocus();
			return;
		}

		SessionManager client = AppState.getClient();
		// With no client, the submit stops with no message and no flag set.
		if (client == null) {
			return;
		}

		// u goes to checkCrypto, while createAccount reads activity.username again; both hold the
		// same value because creatingAccount blocks another submit.
		String u = username;

		KeyboardUtils.hideKeyboard(this);

		// Trigger creating the account.
		creatingAccount = true;
		showProgress(AppState.getLanguageManager().lookupString("signup_creating"));
		new SignupActivityState(this, u, email, phone).startTask();
	}

	/**
	 * The background "check crypto" task of one sign-up; the account and result callbacks reach
	 * the screen through activity.
	 */
	static final class SignupActivityState extends BaseTask {
		/**
		 * execute first calls checkCrypto(u), then createAccount with both callbacks bound to this
		 * task. Any Throwable from either call is logged, and if the activity is still alive an
		 * ActionTask is posted with no delay; creatingAccount is not cleared directly here.
		 */
		final SignupActivity activity;
		private final String u;
		private final String email;
		private final String phone;

		SignupActivityState(SignupActivity activity, String u, String email, String phone) {
			super("check crypto");
			this.activity = activity;
			this.u = u;
			this.email = email;
			this.phone = phone;
		}

		@Override
		protected void execute() {
			try {
				AppServices.getProxy().checkCrypto(u);
				ClientHolder.getClient().createAccount(activity.username, activity.password, email, phone, new SignupCallback(this), new SignupResultCallback(this));
			}
			catch (Throwable ex) {
				AppGlobals.getLogSink().warn("(SIGNUP) Failed to create account due to crypto error: " + ex.getMessage());
				if (activity.isAlive()) {
					SeldezoBaseApplication.getInstance().postDelayed(new ActionTask(this, 0), 0);
				}
			}
		}
	}

	@Override
	protected boolean usesSignin() {
		return true;
	}

	@Override
	protected void onLoaded() {
		TextFormatter lm = AppState.getLanguageManager();
		setTitle(lm.lookupString("signup_title"));
		usernameLayout.setHint(lm.lookupString("signup_username_label"));
		passwordLayout.setHint(lm.lookupString("signup_password_label"));
		emailLayout.setHint(lm.lookupString("signup_email_label"));
		phoneLayout.setHint(lm.lookupString("signup_phone_label"));
		checkUsernameButton.setText(lm.lookupString("signup_check_username"));
		// The consent string is turned into clickable links by SignupPairFactory;
		// supportInvalidateOptionsMenu makes onPrepareOptionsMenu run again.
		CharSequence consentSpannable = Clickify.linkify(AppState.getLanguageManager().lookupString("signup_consent"), SignupPairFactory.INSTANCE);
		consentText.setText(consentSpannable);
		createButton.setText(lm.lookupString("signup_create_account"));
		supportInvalidateOptionsMenu();
	}

	@Override
	public void showItem(@NonNull Event event) {
		super.showItem(event);
		// The base handling runs first. For event type 80, an empty text with code 6 becomes the
		// "can't check" string, and any other empty text falls back to formatError(code). Types 19
		// and 20 report available and not available.
		switch (event.getType()) {
			case 2:
				completeSignup();
				break;
			case 80: {
				checkingUsername = false;
				hideProgress();
				ErrorEvent error = (ErrorEvent)event;
				int code = error.getErrorCode();
				CharSequence text = error.getErrorText();
				if (ImageUtils.isEmpty(text) && code == 6) {
					text = AppState.getLanguageManager().lookupString("signup_username_cant_check");
				}
				showToastText(ImageUtils.isEmpty(text) ? AppState.getLanguageManager().formatError(code, null) : text);
				break;
			}
			case 19:
				checkingUsername = false;
				hideProgress();
				showToastText(AppState.getLanguageManager().lookupString("signup_username_available"));
				break;
			case 20:
				checkingUsername = false;
				hideProgress();
				showToastText(AppState.getLanguageManager().lookupString("signup_username_not_available"));
				break;
			default:
				break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(@NonNull Menu menu) {
		// No items are added here; the base menu is inflated in onPrepareOptionsMenu.
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(@NonNull Menu menu) {
		inflateBaseMenu(menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			finish();
			KeyboardUtils.hideKeyboard(this);
			return true;
		}
		else {
			return handleBaseMenuItem(item);
		}
	}

	@Override
	protected boolean hasAccountsUi() {
		return true;
	}

	@SuppressLint("InflateParams")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			LayoutInflater inflater = this.getLayoutInflater();
			// If inflation fails, the activity logs and finishes before any view lookup, so no
			// listeners are attached.
			setContentView(inflater.inflate(R.layout.activity_signup, null));
		}
		catch (Throwable ex) {
			AppGlobals.getLogSink().error("(SIGNUP) Can't start sign up activity", ex);
			finish();
			return;
		}

		usernameLayout = findViewById(R.id.signup_username);
		usernameField = usernameLayout.getEditText();
		passwordLayout = findViewById(R.id.signup_password);
		passwordField = passwordLayout.getEditText();
		emailLayout = findViewById(R.id.signup_email);
		emailField = emailLayout.getEditText();
		phoneLayout = findViewById(R.id.signup_phone);
		phoneField = phoneLayout.getEditText();
		consentText = findViewById(R.id.signup_consent);
		checkUsernameButton = findViewById(R.id.signup_check_username);
		createButton = findViewById(R.id.signup_create);

		checkUsernameButton.setOnClickListener(new DispatchClickListener2(this, 1));
		createButton.setOnClickListener(new SignupClickListener(this, 1));
		Clickify.enableLinks(consentText);
		// The input filter caps usernames at 64 characters, while the 5-character minimum is
		// enforced only on submit.
		usernameField.setFilters(new InputFilter[] { new InputFilter.LengthFilter(64) });
		// The phone field is the last input; onEditorDone submits the form on IME_ACTION_DONE.
		phoneField.setOnEditorActionListener(new SignupEditorActionListener(this));

		// Labels are set before the prefills, and the UiAction is posted 100 ms later through the
		// application.
		onLoaded();
		prefillEmail();
		prefillPhone();
		SeldezoBaseApplication.getInstance().postDelayed(new UiAction(this, 4), 100);

		KeepaliveListener notifications = AppState.getNotifications();
		if (notifications != null)
			notifications.pause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Hides any progress left from a pending job so it does not outlive the activity.
		hideProgress();
	}

	/***
	 * Called when the current activity becomes paused.
	 */
	@Override
	public void onPause() {
		super.onPause();
		// The keyboard is hidden only when the activity is really closing, not on every pause.
		if (isFinishing()) {
			KeyboardUtils.hideKeyboard(this);
		}
	}

	/***
	 * Called when the current activity resumes.
	 */
	@SuppressLint("InlinedApi")
	@Override
	public void onResume() {
		super.onResume();
		AppServices.getLogger().trackScreen("/Signup", null);
		// Without a client the request is skipped with a warning; since it runs on every resume,
		// the next resume tries again.
		if (AppState.getClient() == null) {
			AppGlobals.getLogSink().warn("(SIGNUP) Can't request the permissions: the app is still starting up");
			return;
		}
		HashSet<String> p = new HashSet<String>();
		p.add(Manifest.permission.READ_PHONE_NUMBERS);
		p.add(Manifest.permission.GET_ACCOUNTS);
		p.add(Manifest.permission.READ_CONTACTS);
		p.add(Manifest.permission.BLUETOOTH_SCAN);
		p.add(Manifest.permission.BLUETOOTH_CONNECT);
		// Write access to external storage is added only when isAtMostApi30 reports true; the set
		// removes duplicates.
		if (AppGlobals.getPermissions().isAtMostApi30()) {
			p.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}
		requestPermissions(true, p, null);
	}
	
	/***
	 * Submits the sign up form.
	 */
	public static void submitFromButton(SignupActivity activity) {
		activity.submitSignup();
	}

	/***
	 * Requests focus for {@link #usernameField} once the window is ready.
	 */
	public static void focusUsernameField(SignupActivity activity) {
		KeyboardUtils.focusWhenWindowReady(activity.usernameField);
	}

	/***
	 * Submits the form when the editor reports the done action.
	 */
	public static boolean onEditorDone(SignupActivity activity, int actionId) {
		// Returns true only for the done action, so other editor actions keep their default
		// handling.
		if (actionId == EditorInfo.IME_ACTION_DONE) {
			activity.submitSignup();
			return true;
		}
		return false;
	}

	/***
	 * Returns {@link #password}.
	 */
	static String getPassword(SignupActivity activity) {
		return activity.password;
	}

	/***
	 * Returns {@link #username}.
	 */
	static String getUsername(SignupActivity activity) {
		return activity.username;
	}

	/***
	 * Clears {@link #creatingAccount}.
	 */
	static void clearCreatingAccount(SignupActivity activity) {
		// Only the flag is reset; any progress is left as it is.
		activity.creatingAccount = false;
	}

	@Override
	protected void onAccountsGranted() {
		// Each grant refills only its own empty field, so a repeated grant never replaces typed
		// text.
		prefillEmail();
	}

	@Override
	protected void onContactsGranted() {
		// A contacts grant starts a session through SessionGate instead of filling a field.
		SessionGate.getInstance().createSession();
	}

	@Override
	protected void onPhoneNumbersGranted() {
		prefillPhone();
	}

	@Override
	protected void onPhoneStateGranted() {
		prefillPhone();
	}
}
