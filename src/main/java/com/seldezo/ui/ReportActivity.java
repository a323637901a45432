/*
 * Lets the user report a user, a channel, or a user within a channel for one of three reasons.
 * onCreate maps the intent's type string to reportType and checks that the names that type needs
 * are present and that a client exists. It then wires the three buttons and localizes the text.
 * sendReport turns the reason number into a reason key and shows progress. Unless the report-only
 * setting is on, it also removes the reported user or blocks the channel, then passes sanitized
 * names to a ReportCallback. The static helpers show the error or success toast and log failures.
 */
package com.seldezo.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import app.chat.AbuseReporter;
import app.chat.AppServices;
import app.chat.Log2;
import app.chat.SessionManager;
import com.ibnux.banten.R;
import app.core2.AppState;
import app.core2.DispatchTask;
import app.core2.ImageUtils;
import app.language.TextFormatter;
import app.util2.StringUtils;
import app.settings2.AppSettings;
import contacts.ContactList;
import dagger.Lazy;

public class ReportActivity extends SeldezoActivity {
	public static final int NONE = 0;
	private String channelName;
	private String userName;
	private String displayName;
	/**
	 * 10001 means user, 10002 channel and 10003 user within a channel, as set in onCreate; a
	 * missing type keeps the user default.
	 */
	private int reportType = 10001;
	/**
	 * What a report reads when it is sent: the report-only setting, the contact list that holds
	 * the reported user, and the clean-up of the names sent (surrounding blanks dropped).
	 */
	private final Lazy<AppSettings> settings = AppState::getConfig;
	private final Lazy<ContactList> contacts = () -> AppState.getClient().getConversation();
	private final Lazy<TextSanitizer> textSanitizer = () -> String::trim;

	interface TextSanitizer {
		String sanitize(String text);
	}
	private TextView infoView;
	private Button sexButton;
	private Button hateButton;
	private Button spamButton;

	/**
	 * Show an error toast
	 *
	 * @param reportActivity ReportActivity object
	 */
	public static void showReportError(ReportActivity reportActivity) {
		// Hides the progress shown by sendReport, then names the target in the error text.
		reportActivity.hideProgress();
		String text = AppState.getLanguageManager().lookupString("report_error");
		text = StringUtils.replaceAll(text, "%name%", reportActivity.getTargetName());
		Svc.showToast(text, null);
	}

	/**
	 * Show a success toast
	 *
	 * @param reportActivity ReportActivity object
	 */
	public static void showReportSuccess(ReportActivity reportActivity) {
		// Result code 24 is set for the caller before the activity closes.
		reportActivity.setResult(24);
		String text = AppState.getLanguageManager().lookupString("report_success");
		text = StringUtils.replaceAll(text, "%name%", reportActivity.getTargetName());
		Svc.showToast(text, null);
		reportActivity.finish();
	}

	/**
	 * Log a report failure
	 *
	 * @param reportActivity ReportActivity object
	 * @param logError       Error message
	 */
	static void logReportFailure(ReportActivity reportActivity, String logError) {
		Log2.logError("Failed to report channel " + reportActivity.userName + " (" + logError + ")");
		// Logs, then hands the follow-up to the UI thread through a DispatchTask.
		reportActivity.runOnUiThread(new DispatchTask(reportActivity, 2));
	}

	/**
	 * Get the user/channel name
	 */
	@Nullable
	private String getTargetName() {
		// A non-empty display name wins. Otherwise user and channel-user reports use the user name
		// and channel reports use the channel name; a channel report with no displayName yields
		// channelName.
		if (!app.core.StringUtils.isNullOrEmpty(this.displayName)) {
			return this.displayName;
		} else {
			switch (this.reportType) {
				case 10001:
				case 10003:
					return this.userName;

				case 10002:
					return this.channelName;

				default:
					return null;
			}
		}
	}

	/**
	 * Send a report (to a channel or user)
	 *
	 * @param type Type of the report
	 */
	private void sendReport(int type) {
		SessionManager client = AppState.getClient();
		if (client != null) {
			// When report-only is off, the target is also removed or blocked locally before the
			// report is sent.
			boolean hidden = settings.get().isReportOnly();
			String reason = null;
			// Type 1 maps to sex_userpic, 2 to hate and 3 to spam; any other nonzero type leaves
			// reason null and nothing is sent.
			int index = type - 1;
			if (type == 0) {
				throw null;
			} else {
				switch (index) {
					case 0:
						reason = "sex_userpic";
						break;
					case 1:
						reason = "hate";
						break;
					case 2:
						reason = "spam";
				}

				if (reason != null) {
					TextFormatter textFormatter = AppState.getLanguageManager();
					String reportSent = textFormatter.lookupString("report_sending");

					showProgress(reportSent);
					AbuseReporter reporter = new ReportCallback(this, client);
					if (reportType == 10001) {
						if (!hidden) {
							// Drops the reported user's contact entry before reporting.
							client.removeItem(contacts.get().findUser(userName));
						}
						// Names pass through sanitizeText, so a null name is sent as an empty
						// string and surrounding blanks are dropped.
						reporter.reportUser(sanitizeText(userName), reason);
					} else if (reportType == 10002) {
						if (!hidden) {
							// Copied into a local so the posted task uses the channel name as it
							// is at this moment.
							String channel = channelName;
							client.postTask(() -> SessionManager.blockChannel(client, channel));
						}
						reporter.reportChannel(sanitizeText(channelName), reason);
					} else if (reportType == 10003) {
						if (!hidden) {
							client.removeItem(contacts.get().findUser(userName));
						}
						reporter.reportChannelUser(sanitizeText(userName), sanitizeText(channelName), reason);
					}

				}
			}
		}
	}

	@NonNull
	private String sanitizeText(@Nullable String text) {
		// Null becomes empty before the sanitizer runs, so the sanitizer never receives null.
		if (text == null) {
			text = "";
		}

		return textSanitizer.get().sanitize(text);
	}

	/**
	 * Localize UI elements
	 */
	@Override
	protected final void onLoaded() {
		TextFormatter textFormatter = AppState.getLanguageManager();
		if (reportType == 10002) {
			String title = textFormatter.lookupString("report_channel_title");
			title = StringUtils.replaceAll(title, "%name%", getTargetName());
			setTitle(title);

			String information = textFormatter.lookupString("report_channel_information");
			infoView.setText(information);
		} else {
			String title = textFormatter.lookupString("report_user_title");
			title = StringUtils.replaceAll(title, "%name%", getTargetName());
			setTitle(title);

			String information = textFormatter.lookupString("report_user_information");
			infoView.setText(information);
		}

		// Only channel-user reports relabel this button with the blocking text; it still sends the
		// spam reason.
		if (reportType == 10002 || reportType == 10001) {
			spamButton.setText(textFormatter.lookupString("report_spam"));
		} else {
			spamButton.setText(textFormatter.lookupString("report_user_blocking"));
		}

		sexButton.setText(textFormatter.lookupString("report_sex"));
		hateButton.setText(textFormatter.lookupString("report_hate"));
	}

	/**
	 * OnCreate method
	 *
	 * @param savedInstanceState SavedInstanceState
	 */
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_report);
		Intent intent = this.getIntent();

		String reportTypeString = intent.getStringExtra("type");
		if (reportTypeString != null) {
			// Matching ignores case, and any other non-null string means a user report.
			if (reportTypeString.equalsIgnoreCase("channel")) {
				this.reportType = 10002;
			} else if (reportTypeString.equalsIgnoreCase("channel_user")) {
				this.reportType = 10003;
			} else {
				this.reportType = 10001;
			}
		}

		this.userName = intent.getStringExtra("user");
		this.channelName = intent.getStringExtra("channel");
		this.displayName = intent.getStringExtra("displayName");

		// Channel and channel-user reports need a channel name, and user and channel-user reports
		// need a user name; without one, the activity closes before any view is bound.
		if (ImageUtils.isEmpty(channelName) && (reportType == 10002 || reportType == 10003)) {
			finish();
			return;
		}

		if (ImageUtils.isEmpty(userName) && (reportType == 10001 || reportType == 10003)) {
			finish();
			return;
		}

		// The activity also closes when no client exists yet.
		if (AppState.getClient() == null) {
			log.info("(REPORT) App is still initializing, closing");
			finish();
			return;
		}

		infoView = findViewById(R.id.report_information);
		sexButton = findViewById(R.id.report_sex);
		hateButton = findViewById(R.id.report_hate);
		spamButton = findViewById(R.id.report_spam);

		sexButton.setOnClickListener(new ActivityClickListener3(this, 0));
		hateButton.setOnClickListener(new ActionClickListener2(this, 0));
		spamButton.setOnClickListener(new ReportAdminClickListener(this, 2));

		View reportButtons = findViewById(R.id.report_buttons);
		UiUtils.setWidth(reportButtons, SeldezoActivity.getProfilePictureSize());

		// Runs after the views are bound because it sets their text.
		this.onLoaded();
	}

	/**
	 * On Options Item method
	 *
	 * @param item Menu item
	 */
	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			this.finish();
			return true;
		}
		return false;
	}

	/**
	 * On resume method
	 */
	@Override
	public final void onResume() {
		super.onResume();
		// Channel reports pass the channel name to screen tracking; user reports pass none.
		if (reportType == 10002) {
			AppServices.getLogger().trackScreen("/ReportChannel", channelName);
		} else {
			AppServices.getLogger().trackScreen("/ReportUser", null);
		}
	}

	/**
	 * Each reason entry point passes its own number to sendReport: hate 2, spam 3, sex 1.
	 */
	public static void reportHate(ReportActivity reportActivity) {
		reportActivity.sendReport(2);
	}

	public static void reportSpam(ReportActivity reportActivity) {
		reportActivity.sendReport(3);
	}

	public static void reportSex(ReportActivity reportActivity) {
		reportActivity.sendReport(1);
	}
}
