/*
 * Shows a screen with no backdrop that gets the device location for one chat contact and sends it
 * once the user confirms. onCreate looks up the contact from the "contactId" extra. It takes a
 * SendState either from the static pendingStates pool (after recreation) or from the callback
 * popped from UiUtils, then starts a LocationReporter fix. Unless the state is already confirmed,
 * it runs the mesh or offline location check. Fixes that arrive before confirmation are parked in
 * pendingLocation; completeSend either sends that fix at once or switches to the acquiring-signal
 * progress. SendState's ready and cancelled flags are shared by all these callbacks and decide
 * whether a fix is sent, stored or ignored.
 */
package com.seldezo.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.channel.ChatEntry;
import app.chat.ChatProvider;
import app.chat.SessionManager;
import com.ibnux.banten.R;
import app.contacts.model.Contact;
import app.core2.AppState;
import app.core2.DeviceInfo2;
import app.core2.LocationReporter;
import app.core2.LocationView;
import app.core2.TaskRunnable;
import dispatch.DispatchRunnable;
import app.icons.Icons;
import app.language.TextFormatter;
import app.location2.LocationStatus;
import app.util2.BooleanHolder;
import app.util2.StringHolder;

import java.util.HashMap;

/**
 * As the LocationView, this activity receives the fix, error and timeout callbacks of the
 * LocationReporter it creates in onCreate.
 */
public class SendLocationActivity extends SeldezoActivityBase implements LocationView {
	/**
	 * Created in onCreate and nulled in onDestroy after its release task is posted;
	 * onLocationTimeout does nothing once this is null.
	 */
	private LocationReporter locationRequest;

	/**
	 * Null means no send is in progress; most lifecycle and location callbacks return early in
	 * that case.
	 */
	private SendState sendState;
	/**
	 * Latest fix received before confirmation; each new update overwrites it, so only the most
	 * recent one is sent by completeSend.
	 */
	private PendingLocation pendingLocation;

	// Constants.
	public static final int NO_FLAGS = 0;

	// Callback parameters.
	private static final class PendingLocation {
		@NonNull
		Contact contact;
		double latitude;
		double longitude;
		@Nullable
		String label;
		double accuracy;

		PendingLocation(@NonNull Contact contact, double latitude,
				double longitude, @Nullable String label, double accuracy) {
			super();
			this.contact = contact;
			this.latitude = latitude;
			this.longitude = longitude;
			this.label = label;
			this.accuracy = accuracy;
		}
	}

	private static final class SendState {
		private final @NonNull UiUtils.PendingCallback pendingCallback;
		private final @NonNull ChatEntry contact;
		/**
		 * Both flags only go from false to true; nothing here resets them, so a cancelled or
		 * confirmed state stays so for its whole life.
		 */
		private boolean cancelled;
		private boolean ready;

		public SendState(@NonNull UiUtils.PendingCallback pendingCallback, @NonNull ChatEntry contact) {
			this.pendingCallback = pendingCallback;
			this.contact = contact;
		}

		public final void markCancelled() {
			this.cancelled = true;
		}

		public final void markReady() {
			this.ready = true;
		}

		public final boolean isCancelled() {
			return cancelled;
		}

		public final boolean isReady() {
			return ready;
		}

		@NonNull
		public final ChatEntry getContact() {
			return contact;
		}

		@NonNull
		public final UiUtils.PendingCallback getPendingCallback() {
			return pendingCallback;
		}
	}

	/**
	 * Maps an activity's hashCode() to its SendState so the state outlives recreation; raw types,
	 * so every read is cast back to SendState.
	 */
	private static HashMap pendingStates;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Night mode and theme are set before super.onCreate because Android applies the theme
		// when the window is created.
		setNightMode(AppState.getConfig().booleanEntryAlias().getValue());
		setTheme(isNightMode() ? R.style.Invisible_White : R.style.Invisible_Black);
		super.onCreate(savedInstanceState);
		SeldezoBaseApplication.getInstance().onUiCreated();

		// Both window and decor backgrounds are removed, so the activity draws no backdrop of its
		// own.
		getWindow().setBackgroundDrawable(null);
		getWindow().getDecorView().setBackgroundDrawable(null);

		Intent intent = getIntent();
		if (intent == null) {
			finish();
			return;
		}

		String id = intent.getStringExtra("contactId");
		ChatEntry contact = PairCombiner.getStore().getContactById(id);
		if (contact == null) {
			finish();
			return;
		}

		// The int read from the bundle autoboxes to an Integer equal to the key put in
		// onSaveInstanceState; remove() means a saved state is restored at most once, and a
		// missing entry leaves sendState null so the check below finishes the activity.
		if (savedInstanceState != null) {
			int key = savedInstanceState.getInt("id");
			if (pendingStates != null)
				sendState = (SendState)pendingStates.remove(key);
		}
		else {
			// On a fresh start the send needs a callback queued in UiUtils; if none is queued, no
			// state is built and the activity finishes.
			UiUtils.PendingCallback pendingCallback = UiUtils.popSendLocationCallback();
			if (pendingCallback != null) {
				sendState = new SendState(pendingCallback, contact);
			}
		}
		if (sendState == null) {
			finish();
			return;
		}
		LocationReporter reporter = locationRequest = new LocationReporter(sendState.getContact(), this);
		if (sendState != null) {
			// The fix is started through the UI runner, so it begins after onCreate returns rather
			// than inside it.
			AppState.getUiRunner().post(() -> reporter.startLocationFix(false));
		}

		// A state confirmed before recreation skips the permission check and goes straight back to
		// the acquiring-signal progress.
		if (sendState.isReady()) {
			stopLocationUpdates();
			showAcquiringSignal();
		}
		else {
			BooleanHolder alertAllowedHolder = new BooleanHolder();
			StringHolder errorHolder = new StringHolder();
			ChatEntry contact2 = sendState.getContact();
			SessionManager sessionManager = ChatProvider.getChat();
			// setMesh's boolean result picks the check: checkAlertAllowed on the mesh path,
			// checkAudioSendAllowed otherwise. Both must return true and set the holder flag. For
			// example, a true result with the flag left false takes the else branch, and with no
			// error text nothing is shown and the activity stays open.
			if ((contact2.setMesh(sessionManager.isSignedIn2()) ? SeldezoActivity.checkAlertAllowed(contact2, alertAllowedHolder, errorHolder) : SeldezoActivity.checkAudioSendAllowed(contact2, alertAllowedHolder, errorHolder, true)) && alertAllowedHolder.getFlag()) {
				DispatchRunnable dispatchAction = new DispatchRunnable(this, contact2, 3);
				DeferredUiAction uiAction = new DeferredUiAction(this, contact2, 1);
				SeldezoBaseApplication application = SeldezoBaseApplication.getInstance();
				if (contact2.setMesh(sessionManager.isSignedIn2())) {
					sessionManager.checkMeshLocation(contact2, application, dispatchAction, uiAction);
				}
				else {
					sessionManager.checkOfflineLocation(contact2, application, dispatchAction, uiAction);
				}
			}
			else {
				String errorText = errorHolder.getText();
				if (errorText != null)
					showToastText(errorText);
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Setting cancelled on the shared state makes onLocationUpdate ignore any later fix for
		// it.
		if (sendState != null)
			sendState.markCancelled();
		dismissCurrentDialog();
		SeldezoBaseApplication.getInstance().onUiDestroyed();

		if (locationRequest != null) {
			// The release task is posted and the reference dropped, so a late timeout sees null
			// and returns.
			AppState.getUiRunner().post(new TaskRunnable(locationRequest, 1));
			locationRequest = null;
		}

		sendState = null;
	}

	/***
	 * Called when the current activity becomes paused.
	 */
	@Override
	public void onPause() {
		super.onPause();

		if (sendState == null)
			return;
		// The callback is captured locally so the delayed setPending(false) still works if
		// onDestroy clears sendState within the 20 ms; onResume sets it back to true at once.
		UiUtils.PendingCallback pendingCallback = sendState.getPendingCallback();
		SeldezoBaseApplication.getInstance().postDelayed(() -> pendingCallback.setPending(false), 20);
	}

	/***
	 * Called when the current activity resumes.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		if (sendState == null)
			return;
		UiUtils.PendingCallback pendingCallback = sendState.getPendingCallback();
		pendingCallback.setPending(true);
	}

	/***
	 * Keeps the current {@link SendState} in a static pool so that it survives the activity being recreated.
	 *
	 * @param outState
	 *            Bundle where we should store extras related to the current activity.
	 */
	@SuppressLint("UseSparseArrays")
	@Override
	protected void onSaveInstanceState(@NonNull Bundle outState) {
		super.onSaveInstanceState(outState);

		if (sendState == null)
			return;
		if (pendingStates == null)
			pendingStates = new HashMap();
		// The key is this instance's hashCode(), written to the bundle so the recreated activity
		// can find the entry in onCreate.
		pendingStates.put(hashCode(), sendState);
		outState.putInt("id", hashCode());
	}

	/***
	 * Called after the confirmation was accepted.
	 */
	public static void completeSend(SendLocationActivity activity) {
		// markReady must come before showAcquiringSignal and stopLocationUpdates, since both
		// return early unless the state is ready. With a stored fix, the location is sent and the
		// activity finishes; without one, the activity stays open showing progress.
		activity.dismissCurrentDialog();
		if (activity.sendState != null) {
			activity.sendState.markReady();
			activity.showAcquiringSignal();
			if (activity.pendingLocation == null) {
				activity.stopLocationUpdates();
			}
			else {
				MainActivity.sendLocation(activity.pendingLocation.contact, activity.pendingLocation.latitude, activity.pendingLocation.longitude,
						activity.pendingLocation.label, activity.pendingLocation.accuracy, null);
				activity.finish();
			}
		}
	}

	/***
	 * Called after confirmation was canceled in order to abort sending.
	 */
	public static void cancelSend(SendLocationActivity activity) {
		if (activity.sendState != null) {
			activity.sendState.markCancelled();
		}
		activity.finish();
	}

	/***
	 * Retrieves and removes {@link SendState} that is saved into a static pool.
	 */
	private SendState removeSavedState() {
		// Looks up by this instance's hashCode(), so it finds only an entry this same instance
		// saved; removing it also means a later lookup returns null.
		if (pendingStates == null)
			return null;
		Integer key = this.hashCode();
		return (SendState)pendingStates.remove(key);
	}

	/***
	 * Switches progress indicator to the signal acquisition mode.
	 */
	private void showAcquiringSignal() {
		if (sendState == null || !sendState.isReady()) {
			return;
		}

		String text = AppState.getLanguageManager().lookupString("send_location_acquiring_signal");
		// Requires a ready state; the text is looked up by key, so it follows the current
		// language.
		showProgress(text, new ActionRunnable3(this, 1));
	}

	/***
	 * Stops location updates.
	 */
	private void stopLocationUpdates() {
		// Stops only after confirmation, and posts the stop through the UI runner like the start
		// in onCreate.
		if (locationRequest != null && sendState != null && sendState.isReady()) {
			AppState.getUiRunner().post(locationRequest::stop);
		}
	}

	@Override
	public void onLocationFixStarted() {
		// Ignore
	}

	@Override
	public void onLocationUpdate(@NonNull Contact contact, double latitude,
			double longitude, @Nullable String label, double accuracy) {
		if (isFinishing())
			return;
		// After onDestroy the field is null, so this falls back to the pool, consuming any entry
		// this instance saved.
		SendState state = sendState;
		if (state == null)
			state = removeSavedState();
		if (state == null || state.isCancelled())
			return;
		// Confirmed: send this fix and finish. Not yet confirmed: keep it for completeSend. For
		// example, two fixes before confirmation leave only the second in pendingLocation.
		if (state.isReady()) {
			MainActivity.sendLocation(contact, latitude, longitude, label, accuracy, null);
			this.finish();
		}
		else {
			this.pendingLocation = new PendingLocation(contact, latitude, longitude, label, accuracy);
		}
	}

	@Override
	public void onLocationError(@NonNull LocationStatus code) {
		if (isFinishing() || !isAlive())
			return;
		// The message depends only on whether device location is enabled: enabled gives the
		// unknown-error text, disabled gives the disabled text.
		String text = AppState.getLanguageManager().lookupString(DeviceInfo2.isLocationEnabled() ? "send_location_unknown_error" : "send_location_disabled_error");
		Svc.showToast(text, null);
		this.finish();
	}

	@Override
	public void onLocationTimeout() {
		if (isFinishing()) {
			return;
		}
		SendState state = sendState;
		// A timeout is ignored when no state exists, in either the field or the pool, or when the
		// reporter is already released; otherwise it shows a toast and closes the activity.
		if ((state == null ? removeSavedState() : state) == null || locationRequest == null) {
			return;
		}

		Svc.showToast(AppState.getLanguageManager().lookupString("send_location_timeout_error"), null);
		finish();
	}

	@Override
	public void finish() {
		super.finish();
		// Finishing also drops this instance's pool entry, so no saved state is left behind after
		// a normal exit.
		removeSavedState();
	}

	/***
	 * Displays dialog with confirmation.
	 */
	public static void showConfirmation(final SendLocationActivity activity, @NonNull ChatEntry contact) {
		if (!activity.isAlive())
			return;
		@NonNull BaseDialog dialog = new LocationBackHandler(activity);
		TextFormatter lm = AppState.getLanguageManager();
		String text = lm.lookupString("send_location_confirm");
		// The %name% placeholder becomes the contact's display name, styled as a link in the white
		// or black style that matches night mode.
		CharSequence message = AdapterUtils.createPlaceholderSpan(activity, text, "%name%", ContactTileBinder.getDisplayNameOrEmpty(contact), activity.isNightMode() ? R.style.TextStyle_White_Link : R.style.TextStyle_Black_Link);
		dialog.setMessage(message);

		Drawable drawable = Icons.getDrawable("ic_location");
		if (drawable != null) {
			// A drawable needs bounds before it can be drawn; the intrinsic size is used, and a
			// null icon is passed on as is.
			drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		}
		dialog.setIcon(drawable);

		// The dialog is kept in currentDialog so dismissCurrentDialog in completeSend and
		// onDestroy can close it; the positive button leads to sending and the negative one to
		// finishing.
		activity.currentDialog = dialog.create(activity, lm.lookupString("send_location_title"), null, false);
		dialog.addPositiveButton(lm.lookupString("button_send"), new SendLocationClickListener(activity));
		dialog.addNegativeButton(lm.lookupString("button_cancel"), null, new FinishLocationListener(activity));
		dialog.show();
	}
}
