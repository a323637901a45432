/*
 * A screen that sends a short text alert to the contact list entry named by the "com.seldezo.id"
 * extra. That entry is a user, a channel or an adhoc group. onCreate inflates and checks the
 * controls, resolves the target and finishes the activity if either step fails. onLoaded then sets
 * the title, the info text and, for channels, the delivery-type spinner. Sending is triggered from
 * the menu or the keyboard's Done action. It is guarded by sendInProgress and routed by the
 * target's kind to the chat session. Package-level static helpers let the listener classes read
 * the target and root view and reset the sending state.
 */
package com.seldezo.ui;

import androidx.annotation.NonNull;
import app.buttons.ButtonOrigin;
import app.calls.CallQueue;
import app.channel.Channel2;
import app.channel.ChatEntry;
import app.channel.ChatUser;
import app.chat.AppServices;
import app.chat.ChatProvider;
import app.chat.Log2;
import app.chat.SessionManager;
import app.chat.StatusListener;
import app.chat.UiRunnable2;
import app.core2.AppState;
import app.language.TextFormatter;
import app.util2.StringUtils;

import com.ibnux.banten.R;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

/**
 * A screen for sending a text alert to a user, a channel or an adhoc group.
 */
@SuppressLint("Registered")
public class SendAlertActivity extends SeldezoActivity {
	
	private View rootView;
	private TextView typeInfoView;
	private TextView alertInfoView;
	private Spinner typeSpinner;
	private EditText dataEditText;
	/**
	 * Set when a send starts and cleared only through clearSendInProgress, so repeated taps during
	 * a request are ignored.
	 */
	private boolean sendInProgress;
	private ChatEntry target;
	
	@SuppressLint("InflateParams")
	@Override
	public final void onCreate(Bundle state) {
		super.onCreate(state);
		
		SeldezoBaseApplication.getInstance().onActivityCreated();
		
		// Load controls
		try {
			rootView = getLayoutInflater().inflate(R.layout.activity_send_alert, null);
			setContentView(rootView);
			
			typeInfoView = (TextView)rootView.findViewById(R.id.type_info);
			typeSpinner = (Spinner)rootView.findViewById(R.id.type);
			alertInfoView = (TextView)rootView.findViewById(R.id.alert_info);
			dataEditText = (EditText)rootView.findViewById(R.id.data);
			
			if (typeInfoView == null || typeSpinner == null || alertInfoView == null || dataEditText == null) {
				throw new Exception("no controls");
			}
			
			// Any failure to find the controls or the target is logged, and the activity finishes
			// before touching them.
			String id = getIntent().getStringExtra("com.seldezo.id");
			target = ClientHolder.getClient().getContactList().find(id);
			
			if (target == null) {
				throw new Exception("no id");
			}
		}
		catch (Throwable e) {
			Log2.logException("Can't start user alert activity", e);
			finish();
			return;
		}
		
		// Initialize controls
		getTargetType();
		// Only linked entries show the delivery-type label and spinner.
		boolean isChannel = target.isLinked();
		typeInfoView.setVisibility(isChannel ? View.VISIBLE : View.GONE);
		typeSpinner.setVisibility(isChannel ? View.VISIBLE : View.GONE);
		// The spinner has no adapter yet, so this first onLoaded skips repopulating it, and it is
		// filled with item 0 just after.
		onLoaded();
		
		if (isChannel) {
			populateTypeSpinner(0);
		}
		
		// Limits the alert text to 140 characters.
		dataEditText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(140) });
		dataEditText.setOnEditorActionListener(new SendAlertEditorListener(this));
		dataEditText.requestFocus();
	}
	
	private void populateTypeSpinner(int selectedItem) {
		final ContactSpinnerAdapter adapter = new ContactSpinnerAdapter(this);
		adapter.setDropDownViewResource(R.layout.spinner_drop_item);
		typeSpinner.setAdapter(adapter);
		
		TextFormatter lang = AppState.getLanguageManager();
		boolean atWork = ClientHolder.getClient().isSignedIn2();
		adapter.addSubtitleItem(lang.lookupString("alert_channel_type_connected"), lang.lookupString(atWork ? "alert_channel_type_connected_info_atwork" : "alert_channel_type_connected_info"));
		adapter.addSubtitleItem(lang.lookupString("alert_channel_type_all"), lang.lookupString(atWork ? "alert_channel_type_all_info_atwork" : "alert_channel_type_all_info"));		
		
		// Only position 1 survives; any other value, for example 2 or -1, falls back to the first
		// item.
		if (selectedItem <= 0 || selectedItem >= 2) {
			selectedItem = 0;
		}

		typeSpinner.setSelection(selectedItem);
	}
	
	@Override
	public final void onDestroy() {		
		super.onDestroy();
		SeldezoBaseApplication.getInstance().onActivityDestroyed();		
	}
	
	@Override
	public final boolean onCreateOptionsMenu(@NonNull Menu menu) {
		// Items are added in onPrepareOptionsMenu
		return true;
	}
	
	@Override
	public final boolean onPrepareOptionsMenu(@NonNull Menu menu) {
		// The menu is rebuilt on every prepare, so it is cleared first to avoid duplicate send
		// buttons.
		menu.clear();
		
		MenuItem send = menu.add(Menu.NONE, R.id.menu_send, Menu.NONE, AppState.getLanguageManager().lookupString("button_send"));
		send.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		addAppBarButton(send, true, "ic_send");
		
		return true;
	}
	
	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			finish();
			return true;
		}
		if (id == R.id.menu_send) {
			sendAlert();
			return true;
		}
		
		return false;
	}
	
	@Override
	public final void onPause() {
		super.onPause();
		KeyboardUtils.hideKeyboard(this);
	}
	
	@Override
	public final void onResume() {
		super.onResume();
		
		if (target != null) {
			AppServices.getLogger().trackScreen(target.getKind() == ChatEntry.KIND_USER ? "/UserAlert" : "/ChannelAlert", target.getKind() == ChatEntry.KIND_USER ? null : target.getName());
			findViewById(R.id.data).requestFocus();
		}
	}
	
	/**
	 * Called by the editor listener; only the Done action sends, and other actions are left to the
	 * default handling.
	 */
	public static boolean handleEditorAction(SendAlertActivity activity, int actionId) {
		if (actionId == EditorInfo.IME_ACTION_DONE) {
			activity.sendAlert();
			return true;
		}
		return false;
	}
	
	@Override
	protected final void onLoaded() {
		if (target == null || dataEditText == null) {
			return;
		}

		if (!isAlive() || isFinishing()) {
			return;
		}

		int type = getTargetType();

		String title = null;
		String info = null;
		TextFormatter lang = AppState.getLanguageManager();
		// Kinds 1 and 3 use the channel texts, 4 the adhoc texts and 0 the user texts; any other
		// kind leaves the title and info null.
		if (type == 1 || type == 3) {
			title = lang.lookupString("alert_channel");
			info = lang.lookupString("alert_channel_info");
		} else if (type == 4) {
			title = lang.lookupString("alert_adhoc");
			info = lang.lookupString("alert_adhoc_info");			
		} else if (type == 0) {
			title = lang.lookupString("alert_user");
			info = lang.lookupString("alert_user_info");
		}	
		
		setTitle(title);

		if (type == 1 || type == 3) {
			typeInfoView.setText(lang.lookupString("alert_channel_type"));
			// Rebuilds the spinner only if it was populated before, keeping the current selection
			// and refreshing the labels for the current signed-in state.
			if (typeSpinner.getAdapter() != null) {
				populateTypeSpinner(typeSpinner.getSelectedItemPosition());
			}
		}

		alertInfoView.setText(AdapterUtils.createPlaceholderSpan(
			this,
			info,
			"%name%",
			ContactTileBinder.getDisplayNameOrEmpty(target),
			isNightMode() ? R.style.TextStyle_White_Link : R.style.TextStyle_Black_Link));

		// Re-shows an active progress indicator so its text follows the current language.
		if (isProgressShowing()) {
			showProgress(AppState.getLanguageManager().lookupString("feedback_sending"));
		}

		supportInvalidateOptionsMenu();
	}

	public static void onSendFinished(SendAlertActivity activity) {
		// Ignores the callback if no send is running or the activity is no longer alive.
		if (activity.sendInProgress && activity.isAlive()) {
			activity.setSendingState(false);
		}
	}
	
	private void sendAlert() {
		if (target == null || dataEditText == null || sendInProgress || !isAlive() || isFinishing()) {
			return;
		}
		
		String text = dataEditText.getText().toString();
		if (text == null) {
			text = "";
		}
		text = StringUtils.flattenWhitespace(text);
		
		final int kind = target.getKind();
				
		final CallQueue cq;
		if (target instanceof Channel2) {
			cq = ((Channel2)target).getDispatchState();
		} else {
			cq = null;
		}
		
		// True only for a channel whose dispatch queue is not sequential. The value is passed on
		// to the result listener.
		final boolean pq = cq != null && !cq.getSequential();
		
		// Empty text is rejected for channel and group kinds only; a user alert may be sent with
		// empty text.
		if (text.length() == 0) {
			TextFormatter lang = AppState.getLanguageManager();
			if (kind == 1 || kind == 4 || kind == 3) {
				showToastText(lang.lookupString("alert_channel_empty"));
				return;
			}
		}
		
		// The flag is set before dispatch so a second request cannot start while this one is
		// pending.
		sendInProgress = true;
		setSendingState(true);
		rootView.setEnabled(false);
		
		KeyboardUtils.hideKeyboard(this);
		
		StatusListener listener = new SendAlertActivityState(this, kind, pq);
		
		// Channel and group kinds are cast to Channel2 and user kind 0 to ChatUser; other kinds
		// dispatch nothing.
		if (kind == 1 || kind == 3 || kind == 4) {
			SessionManager chat = ChatProvider.getChat();
			Channel2 ch = (Channel2)target;
			// Adhoc groups always use mode 3, channels use it when the second spinner item is selected
			int mode = getTargetType() == ChatEntry.KIND_ADHOC || typeSpinner != null && typeSpinner.getSelectedItemPosition() == 1 ? 3 : 1;
			ButtonOrigin origin = ButtonOrigin.Screen;
			chat.requestContactInfo(ch, text, mode, listener);
		} else if (kind == 0) {
			ChatProvider.getChat().requestInfo((ChatUser)target, text, listener, true);
		}
	}
	
	private void setSendingState(boolean sending) {
		// Starting posts the UI runnable with code 1 after 250 ms; stopping shows the sending
		// progress message.
		if (sending) {
			SeldezoBaseApplication.getInstance().postDelayed(new UiRunnable2(this, 1), 250);
		} else {
			showProgress(AppState.getLanguageManager().lookupString("alert_sending"));
		}
	}

	// 0 is a user, 1 and 3 are channels, 4 is an adhoc group; -1 when there is no target
	private int getTargetType() {
		return target != null ? target.getKind() : -1;
	}

	/**
	 * Package-level accessors that let helper classes outside this instance read the target and
	 * root view and reset the sending flag.
	 */
	static ChatEntry getTarget(SendAlertActivity activity) {
		return activity.target;
	}

	static View getRootView(SendAlertActivity activity) {
		return activity.rootView;
	}

	static void clearSendInProgress(SendAlertActivity activity) {
		activity.sendInProgress = false;
	}
}
