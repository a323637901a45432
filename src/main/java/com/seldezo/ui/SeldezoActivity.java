/*
 * Supplies the shared behaviour of the app's screens: toolbar and base menu setup, theme and
 * orientation, tracking which screen is current and when the user last touched the app, moderation
 * menus, attachment checks and the sign-in flows started from a link or a QR result. A sign-in
 * result arrives in a handler object that holds weak references to the activity and its progress
 * dialog and applies the result once both are attached. The handler is also parked in a static
 * per-instance store keyed by an id kept in the saved instance state. This lets a recreated
 * activity take the same handler back and reshow or finish its dialog. The static check methods
 * work out whether texts, images, alerts or audio can go to a contact: the return value gives the
 * capability, a holder gets the "possible now" flag and another holder gets the first error text.
 */
package com.seldezo.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.InputFilter;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.collection.ArrayMap;
import androidx.core.content.ContextCompat;

import com.ibnux.banten.R;
import com.seldezo.ui.settings.root.SettingsRootActivity;

import accounts.Account2;
import accounts.ServiceKind;
import app.analytics.core.AnalyticsSink;
import app.media.MediaSink;
import events.Event;
import app.profile2.ChannelSettings;
import app.chat.AppServices;
import app.chat.ChatProvider;
import app.chat.CredentialsRequester;
import app.chat.DeferredAction2;
import app.chat.Log2;
import app.chat.SessionManager;
import app.contacts.model.ChannelContact;
import app.contacts.model.Contact;
import app.contacts.model.ContactAction;
import app.contacts.model.ContactNames;
import app.contacts.model.ChannelUser;
import app.core2.AppState;
import app.core2.DeviceInfo2;
import app.core2.EmergencyAlertSender;
import app.core2.ImageUtils;
import app.channel.Channel2;
import app.channel.ChatEntry;
import app.channel.ChatUser;
import analytics.ContactEvent;
import app.ui.AppGlobals;
import app.ui.CustomizationCallback;
import app.ui.PermissionHelper;
import app.icons.IconTint;
import app.icons.Icons;
import app.language.TextFormatter;
import app.sort.ParsedLink;
import app.messaging.MessagingContext;
import notifications.ChannelEvent;
import notifications.ChannelNameEvent;
import notifications.ChannelUserEvent;
import androidx.annotation.Nullable;
import androidx.annotation.NonNull;
import app.overlay.OverlayHolder;
import app.signin.SignInContext;
import app.signin.SignInMethod;
import app.avatar.StoredItem;
import app.util2.BooleanHolder;
import app.util2.DelayMillis;
import app.util2.StringHolder;
import app.util2.StringUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Abstract base for screens; subclasses can hook in through onBeforeCreate, initActionBar,
 * shouldShowToolbar, getSelectedIndex and onPhoneVerified.
 */
public abstract class SeldezoActivity extends SeldezoActivityBase {

	/**
	 * Receives the outcome of a background sign-in through CustomizationCallback and keeps it in
	 * state (1 pending, 2 failed, 3 succeeded). The result can arrive before or after a dialog is
	 * attached, so update() is called both from the callbacks and from showSigninProgress.
	 * Whichever call comes last with an activity present applies the result.
	 */
	static final class SigninProgressHandler extends CustomizationCallback {

		/**
		 * Chooses the toast texts: 1 selects the link strings, 2 the QR strings, and any other
		 * value shows no failure toast.
		 */
		private final int signinType;

		SigninProgressHandler(int signinType) {
			this.signinType = signinType;
		}

		private int state = 1;

		/**
		 * Set only together with state 2, so update() never reads it while it is null.
		 */
		private CustomizationCallback.FetchError state2Error;

		/**
		 * Weak references let a handler sit in the static store without keeping a destroyed
		 * activity or its dialog reachable.
		 */
		private WeakReference<SeldezoActivity> refActivity;

		private WeakReference<BaseDialog> refDialog;

		@Override
		public final void onFailure(@NonNull CustomizationCallback.FetchError error) {
			state = 2;
			state2Error = error;
			update();
		}

		@Override
		public final void onSuccess() {
			state = 3;
			update();
		}

		/**
		 * Returns false only while the result is still pending, which tells showSigninProgress to
		 * put up the progress dialog. It returns true once the result is applied, or when there is
		 * no live activity to apply it to.
		 */
		final boolean update() {
			if ((state != 3) && (state != 2))
				return false;
			SeldezoActivity activity = null;
			if (refActivity != null)
				activity = refActivity.get();
			// With no live activity the result counts as handled even though nothing is shown, so
			// a later restore won't reopen the progress dialog.
			if ((activity == null) || (!activity.isAlive()))
				return true;
			BaseDialog dialog = null;
			if (refDialog != null)
				dialog = refDialog.get();
			// The dialog reference may be null here when it was never attached or has been
			// cleared; it is passed on as is.
			activity.dismissDialog(dialog);
			if (state == 2) {
				// Failure messages appear only on a resumed screen; otherwise the failure is
				// dropped quietly after the dialog closes.
				if (!activity.isResumed())
					return true;
				// Error ordinal 3 selects the network-error texts and any other ordinal the
				// invalid-link texts. For example, signinType 2 with ordinal 3 gives switch case 1
				// and the qr_capture_network_error string.
				if (state2Error.ordinal() != 3) {
					switch ((signinType - 1)) {
					case 0:
						activity.showToastText(AppState.getLanguageManager().getString("aso_invalid_link"));
						break;
					case 1:
						activity.showToastText(AppState.getLanguageManager().getString("qr_capture_invalid_signin"));
						break;
					}
				} else {
					switch ((signinType - 1)) {
					case 0:
						activity.showToastText(AppState.getLanguageManager().getString("aso_network_error"));
						break;
					case 1:
						activity.showToastText(AppState.getLanguageManager().getString("qr_capture_network_error"));
						break;
					}
				}
				return true;
			}
			// On success a screen that is no longer the current one finishes itself, while the
			// foreground screen stays open.
			if (!SeldezoActivity.isCurrentActivity(activity))
				activity.finish();
			return true;
		}

		/**
		 * Must be called before the result can show anything; until then update() finds no
		 * activity and counts the result as handled.
		 */
		final void attach(SeldezoActivity activity, BaseDialog dialog) {
			refActivity = new WeakReference<>(activity);
			refDialog = new WeakReference<>(dialog);
		}
	}

	/**
	 * Receives credentials decoded from a sign-in link by CredentialsRequester and uses the same
	 * 1/2/3 state scheme as SigninProgressHandler. On success it either refreshes the credentials
	 * of the matching signed-in account, starts a sign-in, or asks the user to confirm first.
	 */
	public static final class QrSigninHandler implements CredentialsRequester.CredentialsListener {

		QrSigninHandler(String networkUrl, String configUrl, @Nullable SignInContext analytics) {
			requestType = 1;
			this.networkUrl = networkUrl;
			this.configUrl = configUrl;
			this.analytics = analytics;
		}

		private final String networkUrl;
		private final String configUrl;
		private String signinName;
		private String signinPassword;
		private String signinToken;
		/**
		 * Null token types from onCredentials are mapped to this default, so the field is non-null
		 * after a success.
		 */
		private ServiceKind tokenType = ServiceKind.Seldezo;
		private String networkName;
		private String displayName;
		/**
		 * The constructor fixes this at 1, so sign-ins started here report failures with the link
		 * texts of SigninProgressHandler.
		 */
		private final int requestType;
		private final SignInContext analytics;

		private int state = 1;

		private int errorCode;

		private WeakReference<SeldezoActivity> refActivity;

		private WeakReference<BaseDialog> refDialog;

		@Override
		public final void onCredentials(@NonNull String defaultNetworkName, @NonNull String name, @Nullable String password, @Nullable String token, @Nullable ServiceKind tokenType, @Nullable String displayName, @Nullable String networkName) {
			state = 3;
			this.signinName = name;
			this.signinPassword = password;
			this.signinToken = token;
			this.tokenType = tokenType == null ? ServiceKind.Seldezo : tokenType;
			// An empty network name from the link falls back to the caller's default network name.
			this.networkName = !ImageUtils.isEmpty(networkName) ? networkName : defaultNetworkName;
			this.displayName = displayName;
			update();
		}

		@Override
		public final void onError(int errorCode) {
			state = 2;
			this.errorCode = errorCode;
			update();
		}

		final boolean update() {
			if ((state != 3) && (state != 2))
				return false;
			SeldezoActivity activity = null;
			if (refActivity != null)
				activity = refActivity.get();
			if ((activity == null) || (!activity.isAlive()))
				return true;
			BaseDialog dialog = null;
			if (refDialog != null)
				dialog = refDialog.get();
			activity.dismissDialog(dialog);
			if (state == 2) {
				if (activity.isResumed()) {
					// Error code 1 shows the invalid-sign-in text; every other code shows the
					// generic failure text.
					if (errorCode != 1)
						activity.showToastText(AppState.getLanguageManager().getString("qr_capture_failed_signin"));
					else
						activity.showToastText(AppState.getLanguageManager().getString("qr_capture_invalid_signin"));
				}
				return true;
			}
			SessionManager chat = ChatProvider.getChat();
			Account2 acc = chat.getUserState().getDefaultInstance();
			// The link names the account that is already the default for this server. If it is not
			// signed in, a normal sign-in starts; if it is signed in, the stored account only gets
			// new credentials and no new session is made.
			if ((acc != null) && acc.matchesServer(networkUrl, signinName)) {
				if (!chat.isSignedIn()) {
					SeldezoActivity.startSigninStatic(activity, requestType, signinName, signinPassword, signinToken, tokenType, networkUrl, configUrl, analytics);
				} else {
					app.account.Account2 newAcc;
					// A token wins over a password: the account is copied with the token. Without
					// a token, the copy takes the new password and its token is cleared while the
					// account's service type is kept.
					if (!ImageUtils.isEmpty(signinToken)) {
						newAcc = app.account.Account2.fromAccount(acc, true, signinToken);
						newAcc.setTokenAndType(signinToken, tokenType);
					} else {
						newAcc = new app.account.Account2(acc);
						newAcc.setPassword(signinPassword);
						newAcc.setTokenAndType(null, acc.getServiceType());
					}
					// The replacement account takes the place of the old one in the user state.
					chat.getUserState().replaceAccount(newAcc);
				}
				return true;
			}
			// For a different account, sign-in starts at once only when the session is idle and
			// not busy. Otherwise the confirmation dialog asks before the current session is
			// replaced.
			if (chat.isIdle() && (!chat.isBusy()))
				SeldezoActivity.startSigninStatic(activity, requestType, signinName, signinPassword, signinToken, tokenType, networkUrl, configUrl, analytics);
			else
				SeldezoActivity.openSigninConfirm(activity, requestType, signinName, signinPassword, signinToken, tokenType, networkUrl, configUrl, networkName, displayName, analytics);
			return true;
		}

		final void attach(SeldezoActivity activity, BaseDialog dialog) {
			refActivity = new WeakReference<>(activity);
			refDialog = new WeakReference<>(dialog);
		}
	}

	/**
	 * Source of per-activity ids; ids start at 0 and are unique within the process.
	 */
	private static final AtomicLong instanceCounter = new AtomicLong();
	/**
	 * Maps an activity instance id (boxed Long) to its DialogStateStore. Being static, an entry
	 * outlives configuration-change recreation. onDestroy removes it only when the activity is
	 * finishing.
	 */
	private static final ArrayMap instanceStates = new ArrayMap();

	/**
	 * Elapsed-realtime milliseconds of the last user interaction, shared by all screens. It stays
	 * 0 until the first interaction.
	 */
	private static long lastInteractionTime;

	/**
	 * Set in onResume. onDestroy clears it only when it still points to the activity being
	 * destroyed, so a newer screen's entry survives.
	 */
	private static WeakReference<SeldezoActivity> currentActivity;

	public static void markInteraction() {
		// elapsedRealtime keeps counting through sleep and ignores wall-clock changes, so idle
		// checks don't jump when the user changes the time.
		lastInteractionTime = SystemClock.elapsedRealtime();
	}

	public static final int defaultMode = 0;

	public static @Nullable SeldezoActivity getCurrent() {
		return (currentActivity != null) ? currentActivity.get() : null;
	}

	// Current activity, but only while it is in the foreground or started and focused
	public static SeldezoActivity getVisibleActivity() {
		if (currentActivity != null) {
			SeldezoActivity activity = currentActivity.get();
			// A screen counts as visible when resumed, or when started and holding window focus.
			if ((activity != null) && (activity.isResumed() || (activity.isStarted() && activity.hasWindowFocus())))
				return activity;
		}
		return null;
	}

	// True when the user hasn't interacted with the app for 10 seconds
	public static boolean isUserIdle() {
		// For example, with the last touch at 5000 the user is idle from elapsed time 15000
		// onward. Because the field starts at 0, the user counts as idle before any interaction
		// once 10 s of uptime have passed.
		return lastInteractionTime + 10000 <= SystemClock.elapsedRealtime();
	}

	public static long getLastInteractionTime() {
		return lastInteractionTime;
	}

	/**
	 * Restored from "instance_id" in onCreate, so a recreated activity looks up the same entry in
	 * instanceStates.
	 */
	private long instanceId;

	/**
	 * Last badge state applied, used to skip repeated calls with the same value.
	 */
	private boolean badgeVisible;

	/**
	 * Null until setupToolbar creates it, and null again after onDestroy; it stays null for
	 * screens whose shouldShowToolbar returns false. Every use checks for null.
	 */
	protected ActionBarController actionBarHelper;

	protected void initActionBar() {
		// By default every screen shows the up arrow; subclasses override this to change it.
		setHomeUpVisible(true);
	}

	final void refreshToolbar() {
		// Safe to call at any time: it does nothing on a dead screen or one without a toolbar
		// controller.
		if ((!isAlive()) || (actionBarHelper == null))
			return;
		actionBarHelper.refresh();
	}

	/**
	 * The account's phone number was verified; screens that show it override this.
	 */
	public void onPhoneVerified(@NonNull String accountId) {
	}

	/**
	 * Shows or hides the toolbar's progress indicator while the screen loads.
	 */
	protected final void showLoading(boolean loading) {
		if (actionBarHelper != null)
			actionBarHelper.setProgressVisible(loading);
	}

	private Object putDialogState(String key, Object state) {
		// Returns the previous value under the key. Passing null removes the entry, which is how
		// restoreDialog takes a handler out. When this instance has no store, for example after
		// the process was recreated and the static map started empty, nothing is stored and null
		// is returned.
		DialogStateStore store = (DialogStateStore) instanceStates.get(instanceId);
		if (store == null)
			return null;
		return store.putState(key, state);
	}

	static boolean isCurrentActivity(SeldezoActivity activity) {
		// Compares by identity with the referenced activity; a cleared reference matches nothing.
		return (currentActivity != null) && (activity == currentActivity.get());
	}

	private boolean showSigninProgress(SigninProgressHandler progress) {
		// A null handler, or one whose result is already applied, shows nothing and returns false.
		if ((progress == null) || progress.update())
			return false;
		Bundle r = new Bundle();
		// Tagging the dialog with shown_dialog lets saveDialog recognise it and save it across
		// recreation.
		r.putString("shown_dialog", "aso_signin_progress");
		showProgress(AppState.getLanguageManager().getString("initial_setup_downloading"));
		// Reads the dialog that showProgress just opened; if there is none, the extras are skipped
		// and the handler attaches with a null dialog.
		BaseDialog d = getProgressDialog();
		if (d != null)
			d.extras = r;
		progress.attach(this, d);
		// Storing the handler lets a recreated instance take it back in restoreDialog.
		putDialogState("aso_signin_progress", progress);
		return true;
	}

	private boolean showLinkProgress(QrSigninHandler handler) {
		if ((handler == null) || handler.update())
			return false;
		Bundle r = new Bundle();
		r.putString("shown_dialog", "aso_link_progress");
		showProgress(AppState.getLanguageManager().getString("aso_preparing"));
		BaseDialog d = getProgressDialog();
		if (d != null)
			d.extras = r;
		handler.attach(this, d);
		putDialogState("aso_link_progress", handler);
		return true;
	}

	/**
	 * Elapsed-realtime deadline of a requested pause; 0 means none was ever requested.
	 */
	private long suspendUntil;

	public final void suspendFor(long milliseconds) {
		if (milliseconds < 1)
			return;
		// A 50 ms margin is added and the deadline only moves later. Example: at 1000,
		// suspendFor(200) sets 1250; at 1100, suspendFor(100) computes 1250 again, which is not
		// greater, so nothing changes.
		long s = SystemClock.elapsedRealtime() + milliseconds + 50;
		if (s > suspendUntil)
			suspendUntil = s;
	}

	public final long getSuspendRemaining() {
		// Returns 0 when never suspended and is clamped to 0 once the deadline has passed.
		if (suspendUntil <= 0)
			return 0;
		return Math.max(0, suspendUntil - SystemClock.elapsedRealtime());
	}

	protected void onBeforeCreate() {
	}

	protected final void applyOrientation() {
		int mode = AppState.getConfig().intEntryBAlias().getValue();
		// Android orientation constants: 0 landscape, 1 portrait, 8 reverse landscape and 9
		// reverse portrait pass through. Any other configured value becomes 2, which follows the
		// user's rotation preference.
		switch (mode) {
		case 0:
		case 1:
		case 8:
		case 9:
			break;
		default:
			mode = 2;
			break;
		}
		// Any failure is ignored so creation carries on with the default orientation.
		try {
			setRequestedOrientation(mode);
		}
		catch (Throwable ignored) {
		}
	}

	final void saveDialog(Bundle outState) {
		// Only the link-progress, sign-in-confirm and sign-in-progress dialogs are saved, as their
		// whole bundle under shown_dialog; any other dialog is not recreated.
		if (outState == null)
			return;
		Dialog dialog = currentDialog;
		if (dialog == null)
			return;
		Bundle b = dialog.onSaveInstanceState();
		String savedDialog = b.getString("shown_dialog");
		if ((StringUtils.compareIgnoreCase(savedDialog, "aso_link_progress") != 0)
				&& (StringUtils.compareIgnoreCase(savedDialog, "aso_signin_confirm") != 0)
				&& (StringUtils.compareIgnoreCase(savedDialog, "aso_signin_progress") != 0))
			return;
		outState.putBundle("shown_dialog", b);
	}

	final boolean restoreDialog(Bundle savedInstanceState) {
		// Returns true when a dialog was shown again from the saved bundle.
		if (savedInstanceState == null)
			return false;
		Bundle b = savedInstanceState.getBundle("shown_dialog");
		if (b == null)
			return false;
		String savedDialog = b.getString("shown_dialog");
		if (StringUtils.compareIgnoreCase(savedDialog, "aso_link_progress") == 0) {
			// Takes the handler out of the store (a null put returns the old value) and reattaches
			// it. If its result came in during recreation, update() applies it and no progress
			// dialog appears.
			return showLinkProgress((QrSigninHandler) putDialogState("aso_link_progress", null));
		}
		if (StringUtils.compareIgnoreCase(savedDialog, "aso_signin_confirm") == 0) {
			int signinType = b.getInt("signin_type");
			// showSigninConfirm saved requestCode - 1, and this maps it back: a saved 1 (QR,
			// request 2) gives 2, while a saved 0 or any other value gives 1.
			signinType = (signinType == 1) ? 2 : 1;
			String name = b.getString("username");
			String password = b.getString("password");
			String token = b.getString("token");
			ServiceKind tokenType = ServiceKind.fromValue(b.getString("tokenType"));
			String networkUrl = b.getString("com.seldezo.networkUrl");
			String networkName = b.getString("networkName");
			String asoDisplayName = b.getString("aso_display_name");
			String asoConfigUrl = b.getString("aso_config_url");
			// The analytics context travels as a Serializable and may be null.
			SignInContext analytics = (SignInContext) b.getSerializable("signin_analytics");
			showSigninConfirm(signinType, name, password, token, tokenType, networkUrl, asoConfigUrl, networkName, asoDisplayName, analytics);
			return true;
		}
		if (StringUtils.compareIgnoreCase(savedDialog, "aso_signin_progress") == 0) {
			// Same take-back-and-reattach path as the link progress, for the sign-in progress
			// handler.
			return showSigninProgress((SigninProgressHandler) putDialogState("aso_signin_progress", null));
		}
		return false;
	}

	/**
	 * Set by setTheme; dialogs that depend on the themed window are refused until then.
	 */
	private boolean themeApplied;

	/**
	 * Set when a no_animation start turned window animations off. onResume then posts a deferred
	 * action and clears the flag; onPause and onDestroy also clear it.
	 */
	private boolean transitionPending;

	@Override
	public void showItem(@NonNull Event item) {
		// The base class handles the event first. Here event types 7, 25 and 69 redraw the toolbar
		// and type 92 closes this screen.
		super.showItem(item);
		switch (item.getType()) {
		case 7:
		case 25:
		case 69:
			refreshToolbar();
			break;
		case 92:
			finish();
			break;
		}
	}

	@Override
	protected final void onPrepare() {
		refreshToolbar();
	}

	@Override
	public void dismiss() {
		refreshToolbar();
	}

	private SettingsObserver settingsListener;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Result code 49 carries the name of a newly created channel. Missing data, or a name that
		// doesn't resolve to a ChannelContact, is ignored.
		if (resultCode == 49) {
			if (data == null)
				return;
			String channelName = data.getStringExtra("channelName");
			Contact contact = networkProvider.get().getContactByNameAndType(channelName, 1);
			if (contact instanceof ChannelContact) {
				StoredItem storedContact = ((ChatEntry) contact).getStore();
				String category = data.getStringExtra("extraCategoryChoiceAnalyticsValue");
				String workType = data.getStringExtra("extraWorkChoiceAnalyticsValue");
				AnalyticsSink tracker = AppServices.getLogger();
				ChannelContact channelContact = (ChannelContact) contact;
				// The stored item, when present, is passed on as the channel's settings for the
				// creation event together with the category and work-type extras.
				ChannelSettings settings = (storedContact != null) ? (ChannelSettings) storedContact : null;
				tracker.logEvent(ContactEvent.builder.createChannelCreated(channelContact, settings, category, workType));
				// After logging, the user goes straight on to importing users into the new
				// channel.
				openImportUsers(channelContact);
			}
		}
	}

	@Override
	public void onContentChanged() {
		// This runs after setContentView has installed the layout, so the toolbar view can be
		// found before the action bar is set up.
		super.onContentChanged();
		setupToolbar();
		initActionBar();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// A recreated activity keeps its old id and so its old dialog store. Only a fresh start
		// gets a new id and an empty store.
		if (savedInstanceState != null)
			instanceId = savedInstanceState.getLong("instance_id");
		else {
			instanceId = instanceCounter.getAndIncrement();
			instanceStates.put(instanceId, new DialogStateStore());
		}
		// The subclass hook and the orientation request run before super.onCreate, ahead of the
		// base class's own creation work.
		onBeforeCreate();
		applyOrientation();
		// The settings listener is registered at most once per activity object and removed in
		// onDestroy.
		if (settingsListener == null) {
			settingsListener = new SettingsObserver(this);
			AppState.getConfig().intEntryBAlias().addListener(settingsListener);
		}
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onDestroy() {
		// Only clear the global pointer if another screen hasn't already replaced it.
		if (currentActivity != null && currentActivity.get() == this) {
			currentActivity = null;
		}
		if (settingsListener != null) {
			AppState.getConfig().intEntryBAlias().removeListener(settingsListener);
			settingsListener = null;
		}
		dismissCurrentDialog();
		if (actionBarHelper != null) {
			ActionBarController ab = actionBarHelper;
			ab.clear();
			actionBarHelper = null;
		}
		super.onDestroy();
		transitionPending = false;
		UiUtils.clearActivityViews(this);
		// The dialog store is dropped only when the activity is really finishing; a destroy for
		// recreation keeps it for the next instance, which finds it through the saved id.
		if (isFinishing()) {
			DialogStateStore m = (DialogStateStore) instanceStates.remove(instanceId);
			if (m != null)
				m.clear();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A dead screen consumes every key. Exceptions from the key handling chain are swallowed
		// and the key is also reported as consumed.
		if (!isAlive())
			return true;
		try {
			return super.onKeyDown(keyCode, event);
		} catch (Throwable e) {
			return true;
		}
	}

	/**
	 * A dialog may open over this screen: it is in the foreground and not finishing.
	 */
	public boolean canShowDialogs() {
		// Both conditions must hold, so a foreground screen that is already finishing answers
		// false.
		return isInForeground() && isAlive();
	}

	protected final boolean handleBaseMenuItem(MenuItem item) {
		// Handles the options and exit entries added by inflateBaseMenu and returns false for
		// anything else, so the caller can handle it.
		int id = item.getItemId();
		if (id == R.id.menu_options) {
			openSettings();
			return true;
		}
		if (id == R.id.menu_exit) {
			exitApp();
			return true;
		}
		return false;
	}

	public final boolean isDuplicateKey(int keyCode) {
		long currentTime = SystemClock.elapsedRealtime();
		// The window counts from the first press because lastKeyTime is not updated on a
		// duplicate. Example: the same key at 0, 300 and 600 ms gives false, true, false, since at
		// 600 the check is 0 + 500 > 600.
		if ((keyCode == lastKeyCode) && (lastKeyTime + 500 > currentTime))
			return true;
		lastKeyTime = currentTime;
		lastKeyCode = keyCode;
		return false;
	}

	private int lastKeyCode;
	private long lastKeyTime;

	/**
	 * The screen is worked with keys (no touchscreen, or a D-pad), so list headers take focus.
	 */
	public final boolean isCompact() {
		return !DeviceInfo2.hasTouchscreen() || getResources().getConfiguration().navigation == android.content.res.Configuration.NAVIGATION_DPAD;
	}

	@Override
	public void onPause() {
		// A pause cancels any pending restore of the window animations.
		super.onPause();
		transitionPending = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The no_animation extra also suppresses this screen's opening transition.
		if (getIntent().getBooleanExtra("no_animation", false))
			overridePendingTransition(0, 0);
		// Each resume makes this the current activity and counts as an interaction.
		currentActivity = new WeakReference<>(this);
		markInteraction();
		if (transitionPending) {
			// After a no_animation start, the DeferredAction2 is posted 500 ms later instead of
			// setting the window animations right away.
			SeldezoBaseApplication.getInstance().postDelayed(new DeferredAction2(this, 3), 500);
			transitionPending = false;
		} else {
			getWindow().setWindowAnimations(R.style.AnimationDefault);
		}
		// MainActivity is left out of this resume-time service refresh; every other screen
		// triggers it.
		if (!(this instanceof MainActivity))
			resumeServices();
		OverlayHolder.Provider.get().onResume(this);
		SessionManager chat = AppState.getClient();
		// While an emergency countdown is running, resuming any screen opens the emergency screen
		// again.
		if ((chat != null) && chat.getEmergency().isCountdownActive())
			EmergencyAlertSender.launchEmergencyActivity(this);
	}

	protected final void resumeServices() {
		// Without a client or a running service instance nothing is refreshed.
		if (AppState.getClient() == null)
			return;
		Svc seldezo = Svc.getInstance();
		if (seldezo == null)
			return;
		seldezo.onBatteryOverlayChecked();
		seldezo.onOverlayPermissionChanged();
	}

	@Override
	protected void onSaveInstanceState(@NonNull Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back in onCreate to find this instance's dialog store again.
		outState.putLong("instance_id", instanceId);
	}

	@Override
	public final void onUserInteraction() {
		super.onUserInteraction();
		markInteraction();
	}

	@Override
	public final void setTheme(int resid) {
		// Night mode is applied from the config before anything reads isNightMode in this method.
		setNightMode(AppState.getConfig().booleanEntryAlias().getValue());
		Window w = getWindow();
		Drawable d;
		int c;
		try {
			// If loading the background drawable fails, a plain white or black ColorDrawable is
			// used, chosen by the same night-mode test.
			d = ContextCompat.getDrawable(this, isNightMode() ? R.drawable.screen_background_light : R.drawable.screen_background_dark);
		} catch (Throwable ignored) {
			c = isNightMode() ? Color.WHITE : Color.BLACK;
			d = new ColorDrawable(c);
		}
		w.setBackgroundDrawable(d);
		// The requested resource is replaced by getSelectedIndex, so the theme always follows
		// night mode and subclass overrides of that method.
		resid = getSelectedIndex();
		super.setTheme(resid);
		themeApplied = true;
		// For a no_animation start the window animations are turned off, and onResume later sees
		// transitionPending and posts their restore.
		if (getIntent().getBooleanExtra("no_animation", false)) {
			getWindow().setWindowAnimations(R.style.AnimationNone);
			transitionPending = true;
		}
	}

	public int getSelectedIndex() {
		// Returns a style resource, not an index; subclasses can override it to pick another pair
		// of themes.
		return isNightMode() ? R.style.White_NoActionBar : R.style.Black_NoActionBar;
	}

	/**
	 * The dialog style that goes with the screen's theme.
	 */
	public final int dialogTheme() {
		// Follows the same night-mode test as the screen theme.
		return isNightMode() ? R.style.Dialog_White : R.style.Dialog_Black;
	}

	@Override
	protected boolean usesFilePicker() {
		return true;
	}

	protected void setupToolbar() {
		// A layout without a toolbar view gets no action bar and no controller.
		Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
		if (toolbar == null)
			return;
		// The support action bar is set on every content change. The controller is built only
		// once, only for live screens whose shouldShowToolbar allows it.
		setSupportActionBar(toolbar);
		if ((actionBarHelper != null) || (!isAlive()))
			return;
		if (!shouldShowToolbar())
			return;
		actionBarHelper = new ActionBarController(this);
		actionBarHelper.refresh();
	}

	protected boolean shouldShowToolbar() {
		return true;
	}

	protected final void inflateBaseMenu(@NonNull Menu menu) {
		// Clearing first lets this run on every menu preparation without duplicating entries.
		menu.clear();
		MenuInflater inflater = getMenuInflater();
		try {
			inflater.inflate(R.menu.signup, menu);
		}
		catch (Throwable t) {
			// If inflation fails, the menu stays empty and the method stops after logging.
			Log2.logException("Can't inflate base options menu", t);
			return;
		}
		// Both items get localised titles at run time instead of the resource titles.
		TextFormatter tm = AppState.getLanguageManager();
		MenuItem itemOptions = UiUtils.findMenuItem(menu, R.id.menu_options);
		if (itemOptions != null) {
			itemOptions.setVisible(true);
			itemOptions.setTitle(tm.getString("menu_options"));
		}
		MenuItem itemExit = UiUtils.findMenuItem(menu, R.id.menu_exit);
		if (itemExit != null) {
			itemExit.setVisible(true);
			itemExit.setTitle(tm.getString("menu_exit"));
		}
	}

	@Override
	public final void setTitle(CharSequence title) {
		// A failure in the platform title update is ignored so the toolbar controller still gets
		// the title.
		try {
			super.setTitle(title);
		} catch (Throwable ignored) {
		}
		if (actionBarHelper != null) {
			actionBarHelper.showTitle(title);
		}
	}

	public final void setBadgeVisible(boolean visible, boolean animated) {
		// No change, or a screen that isn't resumed, does nothing and leaves badgeVisible as it
		// was, so the same call made after resuming still takes effect.
		if (badgeVisible == visible || (!isResumed()))
			return;
		badgeVisible = visible;
		Animation a = null;
		if (animated) {
			// With animation the badge fades in or out over 500 ms; without it, a null animation
			// clears any earlier one.
			a = visible ? new AlphaAnimation(0.0f, 1.0f) : new AlphaAnimation(1.0f, 0.0f);
			a.setDuration(500);
		}
		View badge = findViewById(R.id.toolbar_badge);
		badge.setAnimation(a);
		// INVISIBLE rather than GONE keeps the badge's space in the toolbar layout.
		badge.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
	}

	public final void setHomeUpVisible(boolean visible) {
		ActionBar ab = getSupportActionBar();
		if (ab != null) {
			ab.setDisplayHomeAsUpEnabled(visible);
		}
		// When the up arrow shows, the controller hides its title spacing.
		if (actionBarHelper != null)
			actionBarHelper.setTitleSpaceHidden(visible);
	}

	protected final void setToolbarEnabled(boolean enabled) {
		View toolbar = findViewById(R.id.toolbar);
		if (toolbar != null)
			toolbar.setEnabled(enabled);
	}

	public final void exitApp() {
		Log2.logInfo("Menu > Exit");
		// Other screens are told to finish and the task is closed before the chat session, the
		// lazy contacts and the contact list are shut down. The media sink is stopped last if
		// there is one.
		broadcastFinish();
		finishAffinity();
		SessionManager chat = ClientHolder.getClient();
		chat.stop();
		AppState.getLazyContacts().shutdown();
		chat.getContactList().close();
		MediaSink audioManager = audioManagerProvider.get();
		if (audioManager != null)
			audioManager.stop();
	}

	/**
	 * Per-activity map from dialog key to the handler behind that dialog; it lives in
	 * instanceStates under the activity's id.
	 */
	private static final class DialogStateStore {
		private final ArrayMap states = new ArrayMap();

		final Object putState(String key, Object value) {
			// A null value removes the key and returns what was stored, so a single call both
			// reads and clears.
			if (value == null)
				return states.remove(key);
			return states.put(key, value);
		}

		final void clear() {
			states.clear();
		}
	}

	public final void showMenuDialog(Context context, List<ParsedLink> contacts) {
		// Needs a non-empty link list, an applied theme and a live, non-finishing screen;
		// otherwise nothing happens.
		if ((contacts == null) || contacts.isEmpty() || !themeApplied)
			return;
		if (!isAlive() || isFinishing())
			return;
		// Any open dialog or context menu is closed first, so the link alert becomes the only
		// current dialog.
		dismissCurrentDialog();
		closeContextMenu();
		BaseDialog dialog = new LinkAlertController(contacts).showLinkAlert(context);
		currentDialog = (dialog != null) ? dialog.getDialog() : null;
	}

	final void showBlockUserDialog(final Channel2 channel, final String userName, final String displayName, final Runnable callback) {
		// A missing channel or an empty user name opens nothing.
		if ((channel == null) || ImageUtils.isEmpty(userName)) {
			return;
		}
		// The user can't block their own account.
		if (ContactNames.namesEqual(userName, ClientHolder.getClient().getAccountId())) {
			return;
		}

		dismissCurrentDialog();

		// Filled by getItemCount and read by bindItemView and onItemClick, so all three see the
		// same list of durations.
		final ArrayList durations = new ArrayList();
		MenuDialogController menu = new MenuDialogController(true, true) {
			@Override
			public final void onDismissed() {
				// Unregisters the app-wide listener added in onReady so it doesn't outlive the
				// dialog.
				SeldezoActivity.this.clearDialog(dialog);
				SeldezoBaseApplication.removeEventListener(listener);
				listener = null;
			}

			private EventListener listener;

			@Override
			public final void onReady() {
				listener = new EventListener() {
					@Override
					public final void showItem(@NonNull Event item) {
						// Events that can change rights or membership refresh the list. Channel
						// events count only when they concern this channel, and user events only
						// when they name this user in it.
						switch (item.getType()) {
						case 0:
						case 1:
						case 2:
							notifyDataChanged();
							break;
						case 7:
							if (((ChannelEvent) item).concerns(channel))
								notifyDataChanged();
							break;
						case 21:
						case 22:
						case 23:
						case 24:
						case 54:
							notifyDataChanged();
							break;
						case 50:
							if (channel.matchesName(((ChannelNameEvent) item).getChannelName()))
								notifyDataChanged();
							break;
						case 85:
							ChannelUserEvent event = (ChannelUserEvent) item;
							if (channel.matchesName(event.getChannelName()) && ContactNames.namesEqual(userName, event.getUserName()))
								notifyDataChanged();
							break;
						}
					}
				};

				SeldezoBaseApplication.addEventListener(listener);
			}

			@Override
			public final int getItemCount() {
				// The list is rebuilt on every count, so a refresh after losing rights shrinks the
				// menu to 0 items.
				durations.clear();
				if (!channel.isOwnerOrAdmin())
					return 0;
				// The owner or an admin of the channel can't be blocked, so the list stays empty
				// for them.
				if (ContactNames.namesEqual(channel.getOwner(), userName) || channel.isAdminUser(userName))
					return 0;
				// Durations in ms: 300,000 (5 min), 3,600,000 (1 h), 18,000,000 (5 h) and
				// 86,400,000 (24 h); the last product still fits in an int. The final 0 entry
				// stands for a permanent block.
				durations.add(new DelayMillis(1000 * 60 * 5));
				durations.add(new DelayMillis(1000 * 60 * 60));
				durations.add(new DelayMillis(1000 * 60 * 60 * 5));
				durations.add(new DelayMillis(1000 * 60 * 60 * 24));
				durations.add(new DelayMillis(0));
				return durations.size();
			}

			@Override
			public final void bindItemView(View view, int position) {
				TextFormatter tm = AppState.getLanguageManager();

				ImageView icon = (ImageView) view.findViewById(R.id.info_icon);
				TextView text = (TextView) view.findViewById(R.id.name_text);

				String iconName = null;
				String nameText = null;
				// A position outside the current list leaves the text null and hides the icon.
				if ((position >= 0) && (position < durations.size())) {
					DelayMillis dm = (DelayMillis) durations.get(position);
					long d = dm.get();
					// Positive durations show as relative time with the clock icon, and the 0
					// entry shows the "forever" text with the block icon.
					if (d > 0) {
						nameText = tm.formatRelativeTime(d, 1, false, true, false);
						iconName = "ic_clock";
					} else {
						nameText = tm.getString("menu_block_user_forever");
						iconName = "ic_block_user";
					}
				}

				text.setText(nameText);
				icon.setVisibility((iconName != null) ? View.VISIBLE : View.GONE);
				Icons.setDrawable(icon, iconName);
				icon.setEnabled(true);
				view.setEnabled(true);
			}

			@Override
			public final void onItemClick(View view, int position) {
				SessionManager chat = ClientHolder.getClient();
				// Nothing is sent without a signed-in session.
				if (!chat.isSignedIn()) {
					return;
				}
				// The list may have changed since this row was bound, so the position is checked
				// again.
				if ((position < 0) || (position >= durations.size())) {
					return;
				}
				DelayMillis dm = (DelayMillis) durations.get(position);
				long d = dm.get();
				// The 0 entry passes a 0 duration, which is the value used for the permanent
				// choice.
				applyBlock(channel, userName, d, callback);
			}

		};

		// Blank display names are not checked; the title takes displayName as given in place of
		// %user%.
		currentDialog = menu.showDialog(this, AppState.getLanguageManager().getString("block_title").replace("%user%", displayName));
	}

	final void applyBlock(Channel2 channel, String userName, long duration, Runnable callback) {
		// A missing channel or an empty user name sends nothing and skips the callback.
		if ((channel == null) || ImageUtils.isEmpty(userName)) {
			return;
		}

		SessionManager chat = ChatProvider.getChat();
		// The block request is made on the calling thread, and the callback runs right after it.
		chat.blockUser(channel.getName(), userName, duration);

		if (callback != null) {
			callback.run();
		}
	}

	/**
	 * Builds the same duration menu as showBlockUserDialog, but with the gag texts and icon, and
	 * it calls applyGag on a click.
	 */
	final void showGagUserDialog(final Channel2 channel, final String userName, final String displayName, final Runnable callback) {
		if ((channel == null) || ImageUtils.isEmpty(userName)) {
			return;
		}
		// The user can't gag their own account.
		if (ContactNames.namesEqual(userName, ClientHolder.getClient().getAccountId())) {
			return;
		}

		dismissCurrentDialog();

		final ArrayList durations = new ArrayList();
		MenuDialogController menu = new MenuDialogController(true, true) {
			@Override
			public final void onDismissed() {
				// Unregisters the listener added in onReady when the menu closes.
				SeldezoActivity.this.clearDialog(dialog);
				SeldezoBaseApplication.removeEventListener(listener);
				listener = null;
			}

			private EventListener listener;

			@Override
			public final void onReady() {
				listener = new EventListener() {
					@Override
					public final void showItem(@NonNull Event item) {
						// Refreshes the list on the same events as the block menu does.
						switch (item.getType()) {
						case 0:
						case 1:
						case 2:
							notifyDataChanged();
							break;
						case 7:
							if (((ChannelEvent) item).concerns(channel))
								notifyDataChanged();
							break;
						case 21:
						case 22:
						case 23:
						case 24:
						case 54:
							notifyDataChanged();
							break;
						case 50:
							if (channel.matchesName(((ChannelNameEvent) item).getChannelName()))
								notifyDataChanged();
							break;
						case 85:
							ChannelUserEvent event = (ChannelUserEvent) item;
							if (channel.matchesName(event.getChannelName()) && ContactNames.namesEqual(userName, event.getUserName()))
								notifyDataChanged();
							break;
						}
					}
				};

				SeldezoBaseApplication.addEventListener(listener);
			}

			@Override
			public final int getItemCount() {
				// The list is rebuilt on each count, so lost rights or a target who became admin
				// empty the menu.
				durations.clear();
				if (!channel.isOwnerOrAdmin())
					return 0;
				if (ContactNames.namesEqual(channel.getOwner(), userName) || channel.isAdminUser(userName))
					return 0;
				// Offers the same choices as the block menu, from 5 min to 24 h, plus 0 for a
				// permanent gag.
				durations.add(new DelayMillis(1000 * 60 * 5));
				durations.add(new DelayMillis(1000 * 60 * 60));
				durations.add(new DelayMillis(1000 * 60 * 60 * 5));
				durations.add(new DelayMillis(1000 * 60 * 60 * 24));
				durations.add(new DelayMillis(0));
				return durations.size();
			}

			@Override
			public final void bindItemView(View view, int position) {
				TextFormatter tm = AppState.getLanguageManager();

				ImageView icon = (ImageView) view.findViewById(R.id.info_icon);
				TextView text = (TextView) view.findViewById(R.id.name_text);

				String iconName = null;
				String nameText = null;
				if ((position >= 0) && (position < durations.size())) {
					DelayMillis dm = (DelayMillis) durations.get(position);
					long d = dm.get();
					// Positive durations show relative time with the clock icon, and 0 shows the
					// permanent gag text and icon.
					if (d > 0) {
						nameText = tm.formatRelativeTime(d, 1, false, true, false);
						iconName = "ic_clock";
					} else {
						nameText = tm.getString("menu_gag_user_forever");
						iconName = "ic_gag_user";
					}
				}

				text.setText(nameText);
				icon.setVisibility((iconName != null) ? View.VISIBLE : View.GONE);
				Icons.setDrawable(icon, iconName);
				icon.setEnabled(true);
				view.setEnabled(true);
			}

			@Override
			public final void onItemClick(View view, int position) {
				SessionManager chat = ClientHolder.getClient();
				if (!chat.isSignedIn()) {
					return;
				}
				// The position is checked again because the list can change between binding and
				// the click.
				if ((position < 0) || (position >= durations.size())) {
					return;
				}
				DelayMillis dm = (DelayMillis) durations.get(position);
				long d = dm.get();
				applyGag(channel, userName, d, callback);
			}

		};

		currentDialog = menu.showDialog(this, AppState.getLanguageManager().getString("gag_title").replace("%user%", displayName));
	}

	final void applyGag(final Channel2 channel, final String userName, long duration, Runnable callback) {
		// A missing channel or an empty user name does nothing and skips the callback.
		if ((channel == null) || ImageUtils.isEmpty(userName)) {
			return;
		}

		final SessionManager chat = ChatProvider.getChat();
		final String name = channel.getName();
		// The gag runs on the session's background worker, with the channel name read beforehand
		// on this thread.
		chat.runInBackground(() -> SessionManager.gagUser(chat, name, userName, duration));

		// The callback runs as soon as the gag is queued and doesn't wait for it to finish.
		if (callback != null) {
			callback.run();
		}
	}

	void openSettings() {
		Intent i = new Intent(this, SettingsRootActivity.class);
		startActivity(i);
	}

	protected final void openImportUsers(ChannelContact contact) {
		SessionManager chat = ChatProvider.getChat();
		// Managed sessions and sessions that aren't signed in never open the import screen.
		if (chat.isManaged() || !chat.isSignedIn()) {
			return;
		}
		if (contact == null) {
			return;
		}

		String name = contact.getName();

		Intent i = new Intent(this, ImportUsersActivity.class);
		i.putExtra("isSignUp", false);
		i.putExtra("contactsOnSeldezo", false);
		i.putExtra("name", name);
		// Request code 11 marks the result of the import screen.
		startActivityForResult(i, 11);
	}

	protected final void openReport(@NonNull Contact contact) {
		Intent i = new Intent(this, ReportActivity.class);
		String name = contact.getName();
		int type = contact.getType();
		// Contact types 1, 3 and 4 are reported as channels and type 0 as a user; any other type
		// opens no report screen.
		if ((type != 1) && (type != 3) && (type != 4)) {
			if (type != 0) {
				return;
			}
			i.putExtra("user", name);
			i.putExtra("type", "user");
		} else {
			i.putExtra("channel", name);
			i.putExtra("type", "channel");
		}
		// The formatted display name goes to the report screen next to the raw name.
		i.putExtra("displayName", AppGlobals.getDisplayNames().formatContactName(contact, null, true));
		startActivityForResult(i, 23);
	}

	/**
	 * A protected channel refused the password (event 47): ask for it.
	 */
	final void handleContactRequest(final String name, final boolean secondTry) {
		showChannelPasswordDialog(name, secondTry);
	}

	@SuppressLint("InflateParams")
	final void showChannelPasswordDialog(final String name, final boolean secondTry) {
		// Dialogs must be built on the UI thread, so a call from any other thread is logged and
		// ignored.
		if (getMainLooper().getThread().getId() != Thread.currentThread().getId()) {
			Log2.logError("Can't show channel password dialog from non-ui thread");
			return;
		}

		if (!themeApplied) {
			return;
		}

		SessionManager chat = ClientHolder.getClient();
		// An offline session or a dead or finishing screen shows no password dialog.
		if ((!chat.isOnline()) || ((!isAlive()) || (isFinishing()))) {
			return;
		}

		dismissCurrentDialog();

		final View view = getLayoutInflater().inflate(R.layout.dialog_password, null);
		EditText edit = (EditText)view.findViewById(R.id.edit);

		// The field is pre-filled with the last channel password used, selected in full so typing
		// replaces it.
		chat = ClientHolder.getClient();
		edit.setText(chat.getLastChannelPassword());
		// Input is capped at 40 characters.
		edit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(40) });

		TextFormatter tm = AppState.getLanguageManager();

		final BaseDialog dialog = new BaseDialog(false, true);
		final Dialog d = dialog.create(this, tm.getString("enter_channel_password"), view, false);
		// If the dialog can't be created, the earlier dialog is already gone and nothing new is
		// shown.
		if (d == null) {
			return;
		}

		// The same listener handles the OK button and the keyboard's done action, so both submit
		// the same way.
		final PasswordDialogListener ok = new PasswordDialogListener(this, edit, secondTry, name, d, dialog);
		edit.setOnEditorActionListener(new EditorDoneListener(ok));
		dialog.addPositiveButton(tm.getString("button_ok"), ok);
		dialog.addNegativeButton(tm.getString("button_cancel"), null, new EditTextDialogClickListener(edit, dialog));

		edit.selectAll();
		d.show();
		// Stored so dismissCurrentDialog and onDestroy can close it later.
		currentDialog = d;

		// An ActionTask runs on the edit field 50 ms after the dialog appears.
		SeldezoBaseApplication.getInstance().postDelayed(new ActionTask(edit, 4), 50);
	}

	@SuppressLint("InflateParams")
	final void sendLocation(Contact contact) {
		if (contact == null) {
			return;
		}

		MessagingContext contactsSync = AppState.getContactsStore();
		// While the contacts store is busy, no location is sent and no message is shown.
		if ((contactsSync != null) && contactsSync.isBusy(true)) {
			return;
		}

		KeyboardUtils.hideKeyboard(this);

		// With location services off, the user gets an error and nothing is sent.
		if (!DeviceInfo2.isLocationEnabled()) {
			TextFormatter tm = AppState.getLanguageManager();
			showError(tm.getString("send_location_disabled_error"));
			return;
		}

		final PermissionHelper perm = AppGlobals.getPermissions();

		// With GPS on, or in airplane mode, the location is sent at once and setBusy reports
		// progress.
		if (perm.isGpsEnabled()) {
			UiUtils.sendLocation(this, contact, this::setBusy);
			return;
		}

		if (perm.isAirplaneMode()) {
			UiUtils.sendLocation(this, contact, this::setBusy);
			return;
		}

		// Otherwise fine-location permission is requested, and the listener carries on with
		// sending once the request finishes.
		boolean accessOn = SeldezoBaseApplication.isAccessibilityEnabled();
		final LocationPermissionListener callback = new LocationPermissionListener(this, perm, contact, accessOn);

		// The permission set holds a single entry and is wrapped as unmodifiable.
		requestPermissions(false, Collections.unmodifiableSet(new HashSet(Arrays.asList(new String[] { "android.permission.ACCESS_FINE_LOCATION" }))), callback);
	}

	final void sendImage(Contact contact, AttachmentSource source, String message, ChannelUser to) {
		if (contact == null) {
			return;
		}

		SessionManager chat = AppState.getClient();
		// Without a client, or while the contacts store is busy, nothing happens and no message is
		// shown.
		if (chat == null) {
			return;
		}

		MessagingContext contactsSync = AppState.getContactsStore();
		if ((contactsSync != null) && contactsSync.isBusy(true)) {
			return;
		}

		KeyboardUtils.hideKeyboard(this);

		BooleanHolder status = new BooleanHolder();
		StringHolder error = new StringHolder();
		// The send goes ahead only when the contact can take images and sending is possible now
		// (force off). Otherwise the first error collected, if any, appears as a toast.
		if (checkImageSendAllowed(contact, status, error, false) && status.getFlag()) {
			// The session runs the send on the UI runner: one runnable scales and sends the image,
			// the other shows a sign-in toast.
			chat.requestImageSend(contact, AppState.getUiRunner(), new ScaledImageRunnable(this, chat, contact, source, message, to), new SignInRequiredToastRunnable(this, contact));
		} else if (error.getText() != null) {
			showToastText(error.getText());
		}
	}

	/**
	 * The return value says whether this kind of contact can take texts at all. allowed says
	 * whether sending is possible now. Only the first error message is kept, because later ones
	 * check error.getText() == null. The early false returns leave allowed untouched. allowed must be
	 * non-null on the full path.
	 */
	public static boolean checkTextSendAllowed(Contact contact, BooleanHolder allowed, StringHolder error) {
		if (contact == null)
			return false;
		SessionManager chat = AppState.getClient();
		if (chat == null)
			return false;
		if (!AppState.getConfig().allowTextMessageEntry().getValue())
			return false;
		MessagingContext contactsSync = AppState.getContactsStore();
		if ((!contact.isVisible()) || (!contact.isTextCapable()) || ((contactsSync != null) && contactsSync.isBusy(false)))
			return false;
		// connected is true when online. While connecting it is true only for a non-channel or a
		// connected channel the session can text; that case also records a sign-in error.
		// Otherwise it is false.
		boolean online = chat.isOnline();
		boolean connected;
		if (!online) {
			if (chat.isConnecting()) {
				if (((!(contact instanceof Channel2)) || ((Channel2) contact).isConnected()) && chat.canSendTextTo(contact)) {
					connected = true;
				} else {
					if (error != null)
						error.setText(AppState.getLanguageManager().getString("toast_text_send_sign_in").replace("%name%", ContactTileBinder.getDisplayNameOrEmpty(contact)));
					connected = false;
				}
			} else
				connected = false;
		} else
			connected = true;
		boolean enabled = false;
		boolean result = true;
		// A user can receive texts only if active, not a bot and not the signed-in account;
		// whether it is possible now follows connected.
		if (contact instanceof ChatUser) {
			ChatUser user = (ChatUser) contact;
			boolean canReceive = false;
			if ((!user.isBot()) && user.isActive() && (!ContactNames.namesEqual(user.getName(), chat.getAccountId()))) {
				canReceive = true;
			}
			result = canReceive;
			enabled = connected;
		} else if (contact instanceof Channel2) {
			Channel2 channel = (Channel2) contact;
			int permission;
			// Text permission comes from channel settings for channels and is fixed at 1 for adhoc groups.
			// Every other type uses 0.
			if (channel.getType() == ChatEntry.KIND_CHANNEL) {
				StoredItem config = channel.getStore();
				if (config instanceof ChannelSettings)
					permission = ((ChannelSettings) config).getAllowTextMessages();
				else
					permission = 0;
			} else if (channel.getType() == ChatEntry.KIND_ADHOC)
				permission = 1;
			else
				permission = 0;
			// The first matching rule wins: texts blocked, an active restriction, offline
			// handling, a contact status other than 2, managed session, then the permission value.
			if (!channel.isAllowTextMessages()) {
				if ((error != null) && (error.getText() == null))
					error.setText(AppState.getLanguageManager().getString("toast_channel_texts_blocked").replace("%channel%", ContactTileBinder.getDisplayNameOrEmpty(channel)));
			} else if ((channel.remainingRestrictionMs() > 0)) {
				if ((error != null) && (error.getText() == null))
					error.setText(AppState.getLanguageManager().formatToast(38, channel, null, null, channel.remainingRestrictionMs()));
			} else if (!online) {
				// Offline in a managed session, broadcast channels are refused and others follow
				// connected. Offline otherwise, sending needs the channel settings to allow texts
				// with value 1.
				if (chat.isManaged()) {
					if (channel.isBroadcast()) {
						if ((error != null) && (error.getText() == null))
							error.setText(AppState.getLanguageManager().getString("toast_channel_cant_send_texts").replace("%channel%", ContactTileBinder.getDisplayNameOrEmpty(channel)));
					} else
						enabled = connected;
				} else {
					StoredItem config = channel.getStore();
					if (((config instanceof ChannelSettings) ? ((ChannelSettings) config).getAllowTextMessages() : 0) != 1) {
						if ((error != null) && (error.getText() == null))
							error.setText(AppState.getLanguageManager().getString("toast_text_send_sign_in").replace("%name%", ContactTileBinder.getDisplayNameOrEmpty(contact)));
					} else
						enabled = connected;
				}
			} else if (contact.getStatus() != 2) {
				// A status other than 2 needs a connected channel the session can text; otherwise
				// the connect-channel error is recorded.
				if ((channel.isConnected()) && (chat.canSendTextTo(contact))) {
					enabled = connected;
				} else if ((error != null) && (error.getText() == null))
					error.setText(AppState.getLanguageManager().getString("toast_text_send_connect_channel").replace("%name%", ContactTileBinder.getDisplayNameOrEmpty(contact)));
			} else if (chat.isManaged()) {
				// In a managed session capability comes from canTalk. A broadcast channel disables
				// sending, and the error is recorded only when the contact could otherwise talk.
				result = channel.canTalk();
				enabled = !channel.isBroadcast();
				if ((error != null) && (error.getText() == null) && result && (!enabled))
					error.setText(AppState.getLanguageManager().getString("toast_channel_cant_send_texts").replace("%channel%", ContactTileBinder.getDisplayNameOrEmpty(channel)));
			} else if (permission == 1) {
				// Moderated channels are textable only for owners and admins, though the flag
				// stays true so the check for those two roles decides.
				if (channel.isModeratedOnly()) {
					result = channel.isOwnerOrAdmin();
					enabled = true;
				} else if (channel.isIgnoreUntrusted()) {
					if ((!channel.isOwnerOrAdmin()) && (!channel.isTrusted())) {
						if ((channel.remainingRestrictionMs() > 0)) {
							if ((error != null) && (error.getText() == null))
								error.setText(AppState.getLanguageManager().getString("toast_channel_texts_prohibited").replace("%channel%", ContactTileBinder.getDisplayNameOrEmpty(channel)));
							enabled = connected;
						} else if (channel.isTrusted()) {
							enabled = true;
						} else {
							if ((error != null) && (error.getText() == null))
								error.setText(AppState.getLanguageManager().getString("toast_channel_texts_untrusted").replace("%channel%", ContactTileBinder.getDisplayNameOrEmpty(channel)));
							enabled = connected;
						}
					} else
						enabled = true;
				} else if ((!channel.isOwnerOrAdmin()) && ((channel.remainingRestrictionMs() > 0))) {
					if ((error != null) && (error.getText() == null))
						error.setText(AppState.getLanguageManager().getString("toast_channel_texts_prohibited").replace("%channel%", ContactTileBinder.getDisplayNameOrEmpty(channel)));
					enabled = connected;
				} else
					enabled = true;
			} else if (permission != 2) {
				enabled = connected;
				result = false;
			} else {
				result = channel.isOwnerOrAdmin();
				enabled = true;
			}
		} else {
			// Contacts that are neither users nor channels can't take texts.
			enabled = connected;
			result = false;
		}
		allowed.setFlag(enabled);
		return result;
	}

	public static boolean checkImageSendAllowed(Contact contact, BooleanHolder allowed, StringHolder error, boolean force) {
		// Unlike the text check, allowed may be null here, and a missing session or contact gives
		// a true flag with a false result. force skips the canSendImageTo test.
		SessionManager chat = AppState.getClient();
		boolean enabled = false;
		boolean result = true;
		if ((chat != null) && (contact != null)) {
			boolean online = chat.isOnline();
			boolean connected;
			if (!online) {
				if (chat.isConnecting()) {
					if (((!(contact instanceof Channel2)) || (((Channel2) contact).isConnected())) && ((force) || (chat.canSendImageTo(contact)))) {
						connected = true;
					} else {
						if (error != null)
							error.setText(AppState.getLanguageManager().getString("toast_image_send_sign_in").replace("%name%", ContactTileBinder.getDisplayNameOrEmpty(contact)));
						connected = false;
					}
				} else
					connected = false;
			} else
				connected = true;
			// The contact's image mode decides the channel rules further down and user refusals
			// here.
			int s = contact.getImageMode();
			if (contact instanceof ChatUser) {
				ChatUser user = (ChatUser) contact;
				boolean canReceive = false;
				if ((!user.isBot()) && user.isActive() && (!ContactNames.namesEqual(user.getName(), chat.getAccountId()))) {
					// A user with image mode 1 is still counted as able to receive images but gets
					// the disabled error and a false flag.
					if (s == 1) {
						if ((error != null) && (error.getText() == null))
							error.setText(AppState.getLanguageManager().getString("toast_user_images_disabled").replace("%user%", ContactTileBinder.getDisplayNameOrEmpty(user)));
						connected = false;
					}
					canReceive = true;
				}
				result = canReceive;
				enabled = connected;
			} else if (contact instanceof Channel2) {
				Channel2 channel = (Channel2) contact;
				if (!channel.isAllowImages()) {
					if ((error != null) && (error.getText() == null))
						error.setText(AppState.getLanguageManager().getString("toast_channel_images_blocked").replace("%channel%", ContactTileBinder.getDisplayNameOrEmpty(channel)));
				} else if ((channel.remainingRestrictionMs() > 0)) {
					if ((error != null) && (error.getText() == null))
						error.setText(AppState.getLanguageManager().formatToast(39, channel, null, null, channel.remainingRestrictionMs()));
				} else if (!online) {
					if (!chat.isManaged()) {
						StoredItem config = channel.getStore();
						int permission = 0;
						if (config instanceof ChannelSettings)
							permission = ((ChannelSettings) config).getImg();
						if ((permission == 1) || (permission == 2))
							enabled = connected;
						else if ((error != null) && (error.getText() == null))
							error.setText(AppState.getLanguageManager().getString("toast_image_send_sign_in").replace("%name%", ContactTileBinder.getDisplayNameOrEmpty(contact)));
					} else if (channel.isBroadcast()) {
						if ((error != null) && (error.getText() == null))
							error.setText(AppState.getLanguageManager().getString("toast_channel_cant_send_images").replace("%channel%", ContactTileBinder.getDisplayNameOrEmpty(channel)));
					} else
						enabled = connected;
				} else if (contact.getStatus() != 2) {
					// A status other than 2 needs a connected channel, and, unless forced, one the
					// session can send images to.
					if ((!channel.isConnected()) || ((!force) && (!chat.canSendImageTo(contact)))) {
						if ((error != null) && (error.getText() == null))
							error.setText(AppState.getLanguageManager().getString("toast_image_send_connect_channel").replace("%name%", ContactTileBinder.getDisplayNameOrEmpty(contact)));
					} else
						enabled = connected;
				} else if (chat.isManaged() && channel.isBroadcast()) {
					if ((error != null) && (error.getText() == null))
						error.setText(AppState.getLanguageManager().getString("toast_channel_cant_send_images").replace("%channel%", ContactTileBinder.getDisplayNameOrEmpty(channel)));
				} else if ((s != 2) && (s != 3)) {
					if (s != 4) {
						enabled = connected;
						result = false;
					} else {
						result = channel.isOwnerOrAdmin();
						enabled = true;
					}
				} else if (channel.isModeratedOnly()) {
					result = channel.isOwnerOrAdmin();
					enabled = true;
				} else if (channel.isIgnoreUntrusted()) {
					if ((channel.isOwnerOrAdmin()) || (channel.isTrusted()))
						enabled = true;
					else if ((channel.remainingRestrictionMs() > 0)) {
						if ((error != null) && (error.getText() == null))
							error.setText(AppState.getLanguageManager().getString("toast_channel_images_prohibited").replace("%channel%", ContactTileBinder.getDisplayNameOrEmpty(channel)));
						enabled = connected;
					} else if (channel.isTrusted())
						enabled = true;
					else {
						if ((error != null) && (error.getText() == null))
							error.setText(AppState.getLanguageManager().getString("toast_channel_images_untrusted").replace("%channel%", ContactTileBinder.getDisplayNameOrEmpty(channel)));
						enabled = connected;
					}
				} else if ((channel.isOwnerOrAdmin()) || (!(channel.remainingRestrictionMs() > 0)))
					enabled = true;
				else {
					if ((error != null) && (error.getText() == null))
						error.setText(AppState.getLanguageManager().getString("toast_channel_images_prohibited").replace("%channel%", ContactTileBinder.getDisplayNameOrEmpty(channel)));
					enabled = connected;
				}
			} else {
				enabled = connected;
				result = false;
			}
		} else {
			enabled = true;
			result = false;
		}

		if (allowed != null)
			allowed.setFlag(enabled);
		return result;
	}

	public boolean supportsNightMode() {
		return true;
	}

	public static boolean checkAlertAllowed(Contact contact, BooleanHolder allowed, StringHolder error) {
		// A null contact returns false and leaves allowed untouched.
		boolean status = false;
		if (contact == null)
			return false;
		SessionManager chat = ChatProvider.getChat();
		boolean enabled = true;
		// For channels the flag stays true. Capability needs alert support for the session kind
		// and an alertable channel, and managed sessions refuse broadcast channels.
		if (contact instanceof Channel2) {
			boolean managed = chat.isManaged();
			boolean denied = (managed) && ((Channel2) contact).isBroadcast();
			status = (((Channel2) contact).supportsAlerts(managed)) && (((Channel2) contact).isAlertable()) && (!denied);
		} else if (contact instanceof ChatUser) {
			ChatUser user = (ChatUser) contact;
			// An offline user contact with no connection, or one the session can't send locations
			// to, gets the location sign-in error and a false flag; the capability is worked out
			// separately.
			if ((!chat.isOnline()) && ((chat.getConnection() == null) || (!chat.canSendLocationTo(contact)))) {
				if (error != null)
					error.setText(AppState.getLanguageManager().getString("toast_location_send_sign_in").replace("%name%", contact.getDisplayName()));
				enabled = false;
			} else
				enabled = true;
			// Alerts can go to active users who are not bots and not the signed-in account.
			if ((!user.isBot()) && user.isActive() && (!user.matchesName(chat.getAccountId())))
				status = true;
		}
		if (allowed != null)
			allowed.setFlag(enabled);
		return status;
	}

	/**
	 * Smaller of the configured picture size and the smaller display side, minus padding on both
	 * sides. Example: size 400 and display 360 x 640 give min 360; with 8 px padding the result is
	 * 344.
	 */
	public static int getProfilePictureInnerSize() {
		SeldezoBaseApplication app = SeldezoBaseApplication.getInstance();
		return Math.min(UiUtils.getDimensionPixelSize(R.dimen.profile_picture_size), Math.min(ImageUtils.getLandscapeDisplayDimension(app), ImageUtils.getPortraitDisplayDimension(app))) - UiUtils.getDimensionPixelSize(R.dimen.small_padding) * 2;
	}

	public static int getProfilePictureSize() {
		SeldezoBaseApplication app = SeldezoBaseApplication.getInstance();
		return Math.min(UiUtils.getDimensionPixelSize(R.dimen.profile_picture_size), Math.min(ImageUtils.getLandscapeDisplayDimension(app), ImageUtils.getPortraitDisplayDimension(app)));
	}

	/**
	 * The widest that content rows grow: the profile picture size.
	 */
	public static int maxContentWidth() {
		return getProfilePictureSize();
	}

	public static boolean checkAudioSendAllowed(Contact contact, BooleanHolder allowed, StringHolder error, boolean forAlerts) {
		// Only users and channels qualify; for anything else the method returns false and leaves
		// allowed untouched.
		if ((!(contact instanceof ChatUser)) && !(contact instanceof Channel2)) {
			return false;
		}

		// The config setting limits only the returned capability, not the connected flag.
		boolean audioSendEnabled = AppState.getConfig().allowCallAlertMessageEntry().getValue();

		SessionManager chat = ChatProvider.getChat();

		boolean connected = false;
		if ((!chat.isOnline()) && ((chat.getConnection() == null) || (!chat.canSendAlertTo(contact)))) {
			if (error != null) {
				// forAlerts true uses the location sign-in text, and false uses the alert sign-in
				// text.
				if (forAlerts) {
					error.setText(AppState.getLanguageManager().getString("toast_location_send_sign_in").replace("%name%", ContactTileBinder.getDisplayNameOrEmpty(contact)));
				} else {
					error.setText(AppState.getLanguageManager().getString("toast_alert_send_sign_in").replace("%name%", ContactTileBinder.getDisplayNameOrEmpty(contact)));
				}
			}
		} else {
			connected = true;
		}

		boolean result = false;

		if (contact instanceof ChatUser) {
			ChatUser user = (ChatUser) contact;
			boolean isSelf = user.matchesName(chat.getAccountId());
			// Bots and users with the direct non-voice badge can't receive audio.
			boolean nonVoice = (user.isBot()) || (user.getBadges().contains(ContactAction.DIRECT_NON_VOICE_MESSAGE));
			result = (audioSendEnabled) && (!nonVoice) && (user.isActive()) && (!isSelf);
		} else {
			Channel2 channel = (Channel2) contact;
			// Managed sessions use their own alert permission check on the channel.
			boolean allowed1 = chat.isManaged() ? channel.canSendAlertsManaged() : channel.canSendAlerts();
			result = (audioSendEnabled) && (channel.isAlertEnabled()) && (allowed1);
		}

		if (allowed != null) {
			// The flag reports only whether the session can reach the contact, whatever the
			// result.
			allowed.setFlag(connected);
		}

		return result;
	}

	protected final Drawable getAlertIcon() {
		Drawable alert = Icons.getDrawable("ic_alert", IconTint.ORANGE);
		if (alert != null) {
			// A drawable with empty bounds draws nothing, so its intrinsic size is applied before
			// the icon is returned.
			alert.setBounds(0, 0, alert.getIntrinsicWidth(), alert.getIntrinsicHeight());
		}
		return alert;
	}

	final boolean handleQrSignin(int requestCode, Intent data) {
		// Only request code 16 is handled. The data intent is read without a null check once the
		// code matches and the screen is live.
		if (requestCode != 16)
			return false;
		if ((!isAlive()) || (isFinishing()))
			return false;
		// QR sign-ins use request type 2 with QR analytics. Empty password and token extras become
		// null, and no config URL, network name or display name is passed.
		showSigninConfirm(2,
				data.getStringExtra("username"),
				ImageUtils.emptyToNull(data.getStringExtra("password")),
				ImageUtils.emptyToNull(data.getStringExtra("token")),
				ServiceKind.fromValue(data.getStringExtra("tokenType")),
				data.getStringExtra("com.seldezo.networkUrl"),
				null, null,
				null, new SignInContext(SignInMethod.QR));
		return true;
	}

	@SuppressLint("InflateParams")
	private void showSigninConfirm(int requestCode, String username, String password, String token, @Nullable ServiceKind tokenType, String network, String url, @Nullable String name, @Nullable String alwaysName, @Nullable SignInContext analytics) {

		// Any open dialog and the options menu are closed so the confirmation is the only thing on
		// screen.
		dismissCurrentDialog();

		closeOptionsMenu();

		TextFormatter tm = AppState.getLanguageManager();

		String title = tm.getString("login_sign_in");
		// With a network name, the longer pattern is used and %network% is filled in. For example,
		// the name "Work" gives the with-network text showing that name.
		String pattern = name == null ? "login_sign_in_as" : "login_sign_in_as_with_network";
		// An empty display name falls back to the user name.
		String displayName = ImageUtils.isEmpty(alwaysName) ? username : alwaysName;
		String text = StringUtils.replaceAll(tm.getString(pattern), "%username%", displayName);
		if (name != null) {
			text = StringUtils.replaceAll(text, "%network%", name);
		}

		Bundle r = new Bundle();
		r.putString("shown_dialog", "aso_signin_confirm");
		// requestCode - 1 is stored, and restoreDialog turns it back into 1 or 2.
		r.putInt("signin_type", requestCode - 1);
		r.putSerializable("signin_analytics", analytics);
		r.putString("username", username);
		r.putString("password", password);
		r.putString("token", token);
		// A null token type is saved as the default kind's key so the restore can always parse it.
		r.putString("tokenType", (tokenType != null ? tokenType.getKey() : ServiceKind.Seldezo.getKey()));
		r.putString("com.seldezo.networkUrl", network);
		r.putString("networkName", name);
		r.putString("aso_config_url", url);
		r.putString("aso_display_name", alwaysName);

		final BaseDialog dialog = new BaseDialog(true, true);
		dialog.extras = r;
		dialog.setMessage(text);
		// currentDialog first holds the created dialog and is then replaced by the one returned from
		// show().
		currentDialog = dialog.create(this, title, (View) null, false);
		// Cancel goes through ConfirmActionListener. OK carries every value needed to start the
		// sign-in.
		dialog.addNegativeButton(tm.getString("button_cancel"), null, new ConfirmActionListener(this, dialog));
		dialog.addPositiveButton(tm.getString("button_ok"), new DialogClickListener(this, dialog, requestCode, username, password, token, tokenType, network, url, analytics));

		// The shown dialog is tagged and replaces the created one as the current dialog.
		Dialog d = dialog.show();
		UiUtils.markDialogTagged(d);
		currentDialog = d;
	}

	protected final void startLinkFlow(String link, String networkUrl, @Nullable String configUrl, @Nullable SignInContext analytics) {

		dismissCurrentDialog();

		closeContextMenu();

		// The handler is attached to the progress dialog before the request starts. A result that
		// arrives with no attached activity would be counted as handled without being shown.
		QrSigninHandler handler = new QrSigninHandler(networkUrl, configUrl, analytics);
		CredentialsRequester credentialsRequester = new CredentialsRequester(SeldezoBaseApplication.getInstance(), handler);

		showLinkProgress(handler);
		credentialsRequester.request(link);
	}

	static void openSigninConfirm(final SeldezoActivity activity, int requestCode, String username, String password, String token, @Nullable ServiceKind tokenType, String network, String url, @Nullable String name, @Nullable String alwaysName, @Nullable SignInContext analytics) {
		// Static entry point that forwards to the private confirmation method on the given
		// activity.
		activity.showSigninConfirm(requestCode, username, password, token, tokenType, network, url, name, alwaysName, analytics);
	}

	static void startSigninStatic(SeldezoActivity activity, int requestCode, String username, String password, String token, @Nullable ServiceKind tokenType, String network, String url, @Nullable SignInContext analytics) {
		// Static entry point that forwards to the private sign-in start on the given activity.
		activity.startSigninFlow(requestCode, username, password, token, tokenType, network, url, analytics);
	}

	public static void startSigninWithDialog(SeldezoActivity activity, BaseDialog dialog, int requestCode, String username, String password, String token, ServiceKind tokenType, String network, String url, SignInContext analytics) {
		// The dialog passed in is closed before the sign-in progress replaces it.
		activity.dismissDialog(dialog);
		activity.startSigninFlow(requestCode, username, password, token, tokenType, network, url, analytics);
	}

	private void startSigninFlow(final int requestType, final String name, final String password, final String token, @Nullable final ServiceKind tokenType, final String networkUrl, @Nullable final String configUrl, @Nullable final SignInContext analytics) {
		// The handler is stored and the progress dialog shown before the background sign-in
		// starts, so a recreated screen can find it and a fast result still finds its dialog.
		final SigninProgressHandler custom = new SigninProgressHandler(requestType);
		putDialogState("aso_signin_progress", custom);
		showSigninProgress(custom);
		ChatProvider.getChat().runInBackground(new SignInAction(networkUrl, configUrl, name, password, token, tokenType, custom, analytics)::invoke);
	}

	static void openChat(String userName) {
		SessionManager chat = ChatProvider.getChat();
		// Looks up the user in the contact list by name and opens that conversation.
		chat.openContact(chat.getContactList().findUser(userName), false);
	}

	/**
	 * Opens the talk screen of a contact already looked up (a channel whose password was typed).
	 */
	final void openChat(@Nullable Contact contact) {
		// Opens the conversation for a contact already in hand, with no lookup by name.
		ChatProvider.getChat().openContact(contact, false);
	}

	protected final Rect getDisplayRect() {
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		// Without a window manager an empty rectangle is returned.
		if (wm == null) {
			return new Rect(0, 0, 0, 0);
		}
		Display display = wm.getDefaultDisplay();

		// The rectangle starts at the origin and spans the default display's full width and
		// height.
		return new Rect(0, 0, display.getWidth(), display.getHeight());
	}

	@Override
	public final void takeKeyEvents(boolean get) {
		// A failure to take key events is logged instead of thrown, so the screen keeps running.
		try {
			super.takeKeyEvents(get);
		} catch (Throwable e) {
			Log2.logException("Can't set up ptt key in the main activity", e);
		}
	}

}
