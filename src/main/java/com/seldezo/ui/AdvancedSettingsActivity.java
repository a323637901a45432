/*
 * Shows the advanced call-setup, per-network keep-alive and TCP-only, TLS and analytics settings,
 * and writes them back to the shared configuration when the screen finishes. onCreate looks up all
 * ten controls and closes the activity if any is missing. onLoaded then sets the localized texts
 * and fills both keep-alive spinners, and bindCheckBox and bindKeepAliveSpinner copy the stored
 * values into the controls. A setting locked on the server side is shown with its server value, a
 * lock icon and a disabled control. When the activity pauses while finishing, each unlocked
 * setting is saved, and if any network value changed a ReleaseRunnable is posted to the client.
 */
package com.seldezo.ui;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.ibnux.banten.R;

import androidx.annotation.NonNull;
import app.chat.AppServices;
import app.chat.NetworkConfig;
import app.chat.ReleaseRunnable;
import app.chat.SessionManager;
import app.core2.AppState;
import events.Event;
import app.ui.AppGlobals;
import app.language.TextFormatter;
import app.settings2.AppSettings;
import app.settings2.ConfigAccess;
import app.settings2.SettingEntry;

public class AdvancedSettingsActivity extends SeldezoActivity {
	
	/**
	 * Its checked state gates presetupBox, because bindCheckBox enables presetupBox only while
	 * this box is checked. A check listener is attached to it in onCreate.
	 */
	private CheckBox asyncSetupBox;
	private CheckBox presetupBox;
	private TextView mobileKeepAliveTitle;
	private Spinner mobileKeepAliveSpinner;
	private CheckBox mobileTcpOnlyBox;
	private TextView wifiKeepAliveTitle;
	private Spinner wifiKeepAliveSpinner;
	private CheckBox wifiTcpOnlyBox;
	private CheckBox tlsBox;
	private CheckBox disableAnalyticsBox;
	/**
	 * Captured in onCreate. bindCheckBox, bindKeepAliveSpinner, updatePresetupEnabled and onPause
	 * all return early while it is null.
	 */
	private ConfigAccess settings3;
	
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		settings3 = AppState.getConfig();
		try {
			// If the layout fails to inflate, the error is logged and the activity closes instead
			// of crashing.
			setContentView(R.layout.activity_advanced_settings);
		}
		catch (Throwable e) {
			AppGlobals.getLogSink().error("Can't start the advanced settings activity", e);
			finish();
			return;
		}
		asyncSetupBox = (CheckBox) findViewById(R.id.call_setup_asynchronous);
		presetupBox = (CheckBox) findViewById(R.id.call_setup_presetup);
		mobileKeepAliveTitle  = (TextView)findViewById(R.id.advanced_keep_alive_mobile_title);
		mobileKeepAliveSpinner = (Spinner)findViewById(R.id.advanced_keep_alive_mobile);
		mobileTcpOnlyBox = (CheckBox)findViewById(R.id.advanced_tcp_only_mobile);
		wifiKeepAliveTitle  = (TextView)findViewById(R.id.advanced_keep_alive_wifi_title);
		wifiKeepAliveSpinner = (Spinner)findViewById(R.id.advanced_keep_alive_wifi);
		wifiTcpOnlyBox = (CheckBox)findViewById(R.id.advanced_tcp_only_wifi);
		tlsBox = (CheckBox)findViewById(R.id.advanced_tls);
		disableAnalyticsBox = (CheckBox)findViewById(R.id.advanced_disable_analytics);
		// A single missing view ends the activity here, so the rest of the lifecycle can use these
		// fields without further null checks.
		if ((asyncSetupBox == null) || (presetupBox == null) || 
			(mobileKeepAliveTitle == null) || (mobileKeepAliveSpinner == null) || (mobileTcpOnlyBox == null) || 
			(wifiKeepAliveTitle == null) || (wifiKeepAliveSpinner == null) || (wifiTcpOnlyBox == null) || (tlsBox == null) ||
			(disableAnalyticsBox == null)) {
			AppGlobals.getLogSink().error("Can't start the advanced settings activity (can't find a control)", null);
			finish();
			return;
		}
		
		asyncSetupBox.setOnCheckedChangeListener(new AdvancedSettingsCheckListener(this));
		
		// onLoaded installs the spinner adapters, so it must run before bindKeepAliveSpinner
		// selects an entry in them.
		onLoaded();
		
		// presetupBox is bound with asyncSetupBox as its dependency, so it is enabled only if
		// asynchronous setup is checked. With refresh set to true, the local value is loaded even
		// into enabled boxes.
		bindCheckBox(true, presetupBox, AppState.getConfig().presetupEnabledEntry(), asyncSetupBox);
		bindCheckBox(true, asyncSetupBox, AppState.getConfig().asynchronousEnabledEntry(), null);
		bindCheckBox(true, mobileTcpOnlyBox, AppState.getConfig().useOnlyTcpEntry(), null);
		bindKeepAliveSpinner(true, mobileKeepAliveSpinner, mobileKeepAliveTitle, AppState.getConfig().snkaIntervalEntry());
		bindCheckBox(true, wifiTcpOnlyBox, AppState.getConfig().useOnlyTcpWiFiEntry(), null);
		bindKeepAliveSpinner(true, wifiKeepAliveSpinner, wifiKeepAliveTitle, AppState.getConfig().snkaIntervalWiFiEntry());
		bindCheckBox(true, tlsBox, AppState.getConfig().enableTlsEntry(), null);
		bindCheckBox(true, disableAnalyticsBox, AppState.getConfig().disableAnalyticsEntry(), null);
	}
	
	@Override
	protected final void onLoaded() {
		TextFormatter langMgr = AppState.getLanguageManager();
		setTitle(langMgr.getString("options_advanced_settings"));
		((TextView)findViewById(R.id.call_setup_title)).setText(langMgr.getString("call_setup_title"));
		((TextView)findViewById(R.id.call_setup_desc)).setText(langMgr.getString("call_setup_desc"));
		asyncSetupBox.setText(langMgr.getString("call_setup_asynchronous"));
		presetupBox.setText(langMgr.getString("call_setup_presetup"));
		((TextView)findViewById(R.id.advanced_networking_mobile_title)).setText(langMgr.getString("advanced_networking_title_mobile"));
		mobileKeepAliveTitle.setText(langMgr.getString("advanced_keep_alive_title"));
		mobileTcpOnlyBox.setText(langMgr.getString("advanced_tcp_only"));
		((TextView)findViewById(R.id.advanced_networking_wifi_title)).setText(langMgr.getString("advanced_networking_title_wifi"));
		wifiKeepAliveTitle.setText(langMgr.getString("advanced_keep_alive_title"));
		wifiTcpOnlyBox.setText(langMgr.getString("advanced_tcp_only"));
		((TextView)findViewById(R.id.advanced_security_title)).setText(langMgr.getString("advanced_security_title"));
		tlsBox.setText(langMgr.getString("advanced_tls"));
		((TextView)findViewById(R.id.advanced_privacy_title)).setText(langMgr.getString("advanced_privacy_title"));
		disableAnalyticsBox.setText(langMgr.getString("advanced_analytics"));
		fillKeepAliveSpinner(mobileKeepAliveSpinner);
		fillKeepAliveSpinner(wifiKeepAliveSpinner);
	}

	/**
	 * Keep-alive choices in seconds, in ascending order. Spinner positions index this array
	 * directly, and the ascending order lets bindKeepAliveSpinner pick the first value at or above
	 * the stored one.
	 */
	private static final int[] keepAliveValues = new int[] {
		30, 50, 80, 110, 140, 230, 290, 590
	};
	
	/**
	 * Replaces the spinner's adapter with one entry per keepAliveValues element, each formatted as
	 * a duration from milliseconds (30 becomes 30000 ms). It then restores the earlier position,
	 * so reloading the strings does not reset the user's choice.
	 */
	private void fillKeepAliveSpinner(Spinner spinner) {
		int p = spinner.getSelectedItemPosition();
		TextFormatter langMgr = AppState.getLanguageManager();
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_view_item);
		adapter.setDropDownViewResource(R.layout.spinner_drop_item);
		spinner.setAdapter(adapter);
		for (int v : keepAliveValues) {
			String s = langMgr.formatDuration((long)v * 1000L);
			adapter.add(s);
		}
		spinner.setSelection(p);
	}
	
	/**
	 * Enables or disables presetupBox from outside the instance. It leaves the box untouched when
	 * the views were never bound or the presetup setting is locked, so a locked box stays
	 * disabled.
	 */
	public static void updatePresetupEnabled(AdvancedSettingsActivity activity, boolean value) {
		if (activity.presetupBox == null) {
			return;
		}
		AppSettings config = activity.settings3;
		if ((config == null) || config.presetupEnabledEntry().isLocked()) {
			return;
		}
		activity.presetupBox.setEnabled(value);
	}
	
	/**
	 * A locked setting always shows the server value, disabled and with a lock icon. Otherwise the
	 * local value is loaded on refresh, or when the box is currently disabled, so an enabled box
	 * keeps the user's unsaved choice during a non-refresh rebind. The box is enabled only if the
	 * setting is unlocked and depends is null or checked.
	 */
	private void bindCheckBox(boolean refresh, CheckBox box, SettingEntry<Boolean> setting, CheckBox depends) {
		if (settings3 == null) {
			return;
		}
		boolean enabled = (depends == null) || depends.isChecked();
		boolean fixed = setting.isLocked();
		enabled = enabled && !fixed;
		if (fixed) {
			box.setChecked(setting.getServerValue());
		}
		else if (refresh || !box.isEnabled()) {
			box.setChecked(setting.getLocalValue());
		}
		// The lock icon goes in the right-hand slot. Passing null when unlocked removes an icon
		// left by an earlier bind.
		box.setCompoundDrawables(null, null, fixed ? ViewUtils.getLockIcon(box) : null, null);
		box.setEnabled(enabled);
	}
	
	/**
	 * Selects the first keepAliveValues entry at or above the stored value: 100 selects 110 at
	 * index 3, and 30 selects index 0, while a value above 590 leaves selected at -1. As in
	 * bindCheckBox, an enabled spinner keeps its selection unless refresh is set. A locked setting
	 * disables both the spinner and its title and puts a lock icon on the title.
	 */
	private void bindKeepAliveSpinner(boolean refresh, Spinner spinner, TextView title, SettingEntry<Integer> setting) {
		if (settings3 == null) {
			return;
		}
		boolean enabled = !setting.isLocked();
		if (!enabled || refresh || !spinner.isEnabled()) {
			int value = setting.getValue();
			int selected = -1;
			for (int i = 0; i < keepAliveValues.length; i++) {
				int v = keepAliveValues[i];
				if (v >= value) {
					selected = i;
					break;
				}
			}
			spinner.setSelection(selected);
		}
		spinner.setEnabled(enabled);
		title.setEnabled(enabled);
		title.setCompoundDrawables(null, null, enabled ? null : ViewUtils.getLockIcon(title), null);
	}
	
	@Override
	public final void onResume() {
		super.onResume();
		// Reports a screen view to the app logger on every resume.
		AppServices.getLogger().trackScreen("/Settings/Network", null);
	}

	@Override
	public final void onPause() {
		super.onPause();
		// Settings are saved only when the activity is finishing. A pause caused by another window
		// on top leaves the edits in the controls.
		if (!isFinishing()) {
			return;
		}
		
		SessionManager client = AppState.getClient();
		if (client == null) {
			return;
		}
		
		AppSettings config = settings3;
		if (config == null) {
			return;
		}
		
		// Set when a keep-alive, TCP-only or TLS value differs from its current one. Only one
		// restart request is posted, at the end.
		boolean recordRestartNetwork = false;

		SettingEntry<Boolean> asyncSetup = config.asynchronousEnabledEntry();
		if (!asyncSetup.isLocked()) {
			asyncSetup.setValue(asyncSetupBox.isChecked());
		}
		
		SettingEntry<Boolean> presetup = config.presetupEnabledEntry();
		if (!presetup.isLocked()) {
			presetup.setValue(presetupBox.isChecked());
		}
		
		// getValue is used here, so a locked flag also counts. Presetup state is cleared whenever
		// either flag ends up false.
		if (!asyncSetup.getValue() || !presetup.getValue()) {
			client.getCallSetup().setPresetup(null);
		}

		{
			SettingEntry<Integer> seconds = config.snkaIntervalEntry();
			if (!seconds.isLocked()) {
				// If no valid position is selected, the value falls back to the current send
				// timeout, so no change is recorded. Example: position 2 gives 80 * 1000 = 80000
				// ms, which is stored as 80.
				int mobile = NetworkConfig.getSendTimeout();
				int position = mobileKeepAliveSpinner.getSelectedItemPosition();
				if ((position >= 0) && (position < keepAliveValues.length)) {
					mobile = keepAliveValues[position] * 1000;
				}
				recordRestartNetwork = recordRestartNetwork || (mobile != NetworkConfig.getSendTimeout());
				seconds.setValue(mobile / 1000);
			}
		}
		
		{
			SettingEntry<Boolean> tcpOnly = config.useOnlyTcpEntry();
			if (!tcpOnly.isLocked()) {
				boolean tcp = mobileTcpOnlyBox.isChecked();
				if (tcp != tcpOnly.getValue()) {
					recordRestartNetwork = true;
				}
				tcpOnly.setValue(tcp);
			}
		}

		{
			SettingEntry<Integer> seconds = config.snkaIntervalWiFiEntry();
			if (!seconds.isLocked()) {
				// Same scheme as the mobile block, but the fallback and the comparison use the
				// receive timeout.
				int wifi = NetworkConfig.getReceiveTimeout();
				int position = wifiKeepAliveSpinner.getSelectedItemPosition();
				if ((position >= 0) && (position < keepAliveValues.length)) {
					wifi = keepAliveValues[position] * 1000;
				}
				if (wifi != NetworkConfig.getReceiveTimeout()) {
					recordRestartNetwork = true;
				}
				seconds.setValue(wifi / 1000);
			}
		}

		{
			SettingEntry<Boolean> tcpOnly = config.useOnlyTcpWiFiEntry();
			if (!tcpOnly.isLocked()) {
				boolean tcp = wifiTcpOnlyBox.isChecked();
				if (tcp != tcpOnly.getValue()) {
					recordRestartNetwork = true;
				}
				tcpOnly.setValue(tcp);
			}
		}
		
		{
			SettingEntry<Boolean> tls = config.enableTlsEntry();
			if (!tls.isLocked()) {
				boolean value = tlsBox.isChecked();
				// Unlike the other entries, TLS is compared with its local value and written only
				// when it differs.
				if (value != tls.getLocalValue()) {
					recordRestartNetwork = true;
					tls.setValue(value);
				}
			}
		}

		// The analytics setting is written only when not locked and never triggers a network
		// restart.
		if (!config.disableAnalyticsEntry().isLocked()) {
			config.disableAnalyticsEntry().setValue(disableAnalyticsBox.isChecked());
		}
		
		if (recordRestartNetwork) {
			// A single restart request is posted no matter how many network settings changed.
			client.post(new ReleaseRunnable(client, 0));
		}
	}

	@Override
	public final void showItem(@NonNull Event event) {
		super.showItem(event);
		switch (event.getType()) {
			case 100:
				bindCheckBox(false, presetupBox, AppState.getConfig().presetupEnabledEntry(), asyncSetupBox);
				bindCheckBox(false, asyncSetupBox, AppState.getConfig().asynchronousEnabledEntry(), null);
				bindCheckBox(false, mobileTcpOnlyBox, AppState.getConfig().useOnlyTcpEntry(), null);
				bindKeepAliveSpinner(false, mobileKeepAliveSpinner, mobileKeepAliveTitle, AppState.getConfig().snkaIntervalEntry());
				bindCheckBox(false, wifiTcpOnlyBox, AppState.getConfig().useOnlyTcpWiFiEntry(), null);
				bindKeepAliveSpinner(false, wifiKeepAliveSpinner, wifiKeepAliveTitle, AppState.getConfig().snkaIntervalWiFiEntry());
				bindCheckBox(false, tlsBox, AppState.getConfig().enableTlsEntry(), null);
				break;
		}
	}
	
	@Override
	public final boolean onOptionsItemSelected(@NonNull MenuItem item) {
		// The app bar's home button closes the screen, and because the activity is then finishing,
		// onPause saves the settings.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return false;
	}
}
