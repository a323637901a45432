/*
 * Lets a signed-in user replace their password. submitPasswordChange is reached from the app-bar
 * done item or the keyboard's done action. It checks sign-in, a non-empty current password and the
 * new password's strength, then shows progress and posts a ChangePasswordTask to the client. The
 * static handleChangeSuccess shows a toast and closes the screen, and showChangeError turns an
 * error code into a message. With no client, the screen closes at once.
 */
package com.seldezo.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ibnux.banten.R;

import androidx.annotation.NonNull;
import chat.ChangePasswordTask;
import app.chat.PasswordChecker;
import app.chat.SessionManager;
import app.core2.AppState;
import app.ui.AppGlobals;
import app.language.TextFormatter;
import app.core.StringUtils;

@SuppressLint("Registered")
public class ChangePasswordActivity extends SeldezoActivity {
	public static final int noneValue = 0;
	
	/**
	 * Read from the intent's "mesh" extra, false by default, and passed to
	 * PasswordChecker.computeStrength along with the new password.
	 */
	private boolean meshMode;
	private EditText oldPasswordEdit;
	private EditText newPasswordEdit;
	private TextView oldPasswordLabel;
	private TextView newPasswordLabel;
	private Button forgotPasswordButton;
	
	/**
	 * Callback called after the command has completed
	 */
	public static void handleChangeSuccess(ChangePasswordActivity activity) {
		// Does nothing once the activity is no longer alive, so a late result never touches a
		// closed screen.
		if (activity.isAlive()) {
			activity.hideProgress();
			Svc.showToast(AppState.getLanguageManager().getString("password_changed"), null);
			activity.finish();
		}
	}

	/**
	 * Callback called if an error occurs
	 */
	public static void showChangeError(ChangePasswordActivity activity, Integer errorCode) {
		int code = errorCode.intValue();
		if (!activity.isAlive()) {
			return;
		}

		activity.hideProgress();
		// Codes 38, -1, 6 and 2 get fixed messages, and code 2 also moves focus to the
		// current-password field. Any other code is formatted by formatError with the active
		// configuration.
		if (code == 38) {
			activity.showError(AppState.getLanguageManager().getString("change_password_error_no_permission"));
		}
		else if ((code == -1) || (code == 6)) {
			activity.showError(AppState.getLanguageManager().getString("change_password_error"));
		}
		else if (code == 2) {
			activity.showError(AppState.getLanguageManager().getString("error_invalid_current_password"));
			activity.oldPasswordEdit.requestFocus();
		}
		else {
			activity.showError(AppState.getLanguageManager().formatError(code, AppGlobals.getActiveConfig()));
		}
	}

	
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (AppState.getClient() == null) {
			finish();
			return;
		}
		setContentView(R.layout.activity_change_password);
		meshMode = getIntent().getBooleanExtra("mesh", false);
		oldPasswordLabel = (TextView)findViewById(R.id.old_password_label);
		oldPasswordEdit = (EditText)findViewById(R.id.old_password_value);
		newPasswordLabel = (TextView)findViewById(R.id.new_password_label);
		newPasswordEdit = (EditText)findViewById(R.id.new_password_value);
		forgotPasswordButton = (Button)findViewById(R.id.forgot_password);
		oldPasswordEdit.requestFocus();
		newPasswordEdit.setOnEditorActionListener(new ChangePasswordEditorListener(this));
		forgotPasswordButton.setOnClickListener(new ForgotPasswordClickListener(this));
		UiUtils.setWidth(forgotPasswordButton, SeldezoActivity.getProfilePictureInnerSize());
		onLoaded();
	}

	@Override
	protected final void onLoaded() {
		TextFormatter langMgr = AppState.getLanguageManager();
		setTitle(langMgr.getString("change_password_title"));
		oldPasswordLabel.setText(langMgr.getString("old_password_label"));
		newPasswordLabel.setText(langMgr.getString("new_password_label"));
		forgotPasswordButton.setText(langMgr.getString("forgot_password"));
		// If progress was visible when the strings are reloaded, it is shown again with text in
		// the current language.
		if (isProgressShowing()) {
			showProgress(AppState.getLanguageManager().getString("change_password_progress"));
		}
		// Forces onPrepareOptionsMenu to run again, so the done item's title is re-localized.
		supportInvalidateOptionsMenu();
	}
	
	@Override
	public final boolean onCreateOptionsMenu(@NonNull Menu menu) {
		return true;
	}

	@Override
	public final boolean onPrepareOptionsMenu(@NonNull Menu menu) {
		menu.clear();
		MenuItem item = menu.add(Menu.NONE, R.id.menu_done, Menu.NONE, 
				AppState.getLanguageManager().getString("change_password"));
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		addAppBarButton(item, true, "ic_change_password");
		return true;
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			KeyboardUtils.hideKeyboard(this);
			finish();
			return true;
		}
		if (id == R.id.menu_done) {
			submitPasswordChange();
			return true;
		}
		return false;
	}
	
	public static boolean onEditorDone(ChangePasswordActivity activity, int actionId) {
		// Only the IME done action submits. Returning false for any other action leaves it to
		// default handling.
		if (actionId != EditorInfo.IME_ACTION_DONE) {
			return false;
		}
		activity.submitPasswordChange();
		return true;
	}

	/**
	 * Checks run in this order: client, sign-in, non-empty current password, then the strength of
	 * the new password, where 0 means acceptable and any other code becomes the message. Each
	 * failure shows an error and returns without posting the task.
	 */
	private void submitPasswordChange() {
		SessionManager client = AppState.getClient();
		if (client == null) {
			return;
		}
		String newPassword = newPasswordEdit.getText().toString();
		String oldPassword = oldPasswordEdit.getText().toString();
		if (!client.isSignedIn()) {
			showError(AppState.getLanguageManager().getString("error_not_signed_in"));
			return;
		}
		if (StringUtils.isNullOrEmpty(oldPassword)) {
			showError(AppState.getLanguageManager().getString("error_invalid_current_password"));
			oldPasswordEdit.requestFocus();
			return;
		}
		int errorCode = PasswordChecker.computeStrength(newPassword, meshMode);
		if (errorCode != 0) {
			showError(AppState.getLanguageManager().formatPasswordResult(errorCode, AppGlobals.getActiveConfig()));
			newPasswordEdit.requestFocus();
			return;
		}
		// handleChangeSuccess and showChangeError both hide this progress.
		showProgress(AppState.getLanguageManager().getString("change_password_progress"));
		client.post(new ChangePasswordTask(client, newPassword, oldPassword, 
				new DeferredActionInvoker(this, 0), new DelegatingCallback(this, 0), 0));
	}

	@Override
	public final void onPause() {
		super.onPause();
		// The keyboard is hidden only when the screen is finishing, not on every pause.
		if (!isFinishing()) {
			return;
		}
		KeyboardUtils.hideKeyboard(this);
	}
}
