package com.seldezo.ui.settings.support;

import app.ui.AccountSettings;
import app.ui.AppGlobals;

import android.content.Intent;
import android.net.Uri;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import app.chat.AppServices;
import app.chat.NetworkConfig;

import app.core.DeviceInfo;
import app.core2.AppState;
import app.core2.DeviceInfo2;
import app.core2.ImageUtils;
import app.core2.TrackingUrls;
import app.icons.Icons;
import app.language.TextFormatter;
import app.util2.StringUtils;

import com.ibnux.banten.R;
import com.seldezo.onboarding.view.MultiActionClickListener;
import com.seldezo.ui.Clickify;
import com.seldezo.ui.ActivityClickListener3;
import com.seldezo.ui.ClientHolder;
import com.seldezo.ui.MenuClickListener;
import com.seldezo.ui.UiUtils;
import com.seldezo.ui.SeldezoActivity;
import com.seldezo.ui.SeldezoBaseApplication;
import com.seldezo.ui.AdvancedSettingsActivity;

import java.util.List;

public class AboutActivity extends SeldezoActivity implements Clickify.Span.ClickListener
{
	private TextView masterAppView;
	/**
	 * Null unless the master app's package resolves to an activity; onLoaded uses it to choose
	 * between a clickable span and plain text, and onSpanClick checks it before launching.
	 */
	private Intent masterAppIntent;
	private Button helpButton;
	private Button adjustPermissionsButton;
	private Button advancedSettingsButton;
	private Button reportProblemButton;
	private Button thirdPartyInfoButton;

	public static final int NO_FLAGS = 0;

	@Override
	protected final void onLoaded() {
		TextFormatter ul = AppState.getLanguageManager();
		setTitle(ul.lookupString("options_about"));

		AccountSettings config = AppGlobals.getActiveConfig();
		String appName = AppGlobals.getAppName();
		String versionText = config.getHost2();
		String versionNumber = DeviceInfo.getAppVersion();
		String licensee = NetworkConfig.getAppVersion();
		// A null value becomes empty, so the length checks below hide the licensee view instead of
		// failing.
		if (licensee == null) {
			licensee = "";
		}

		SpannableStringBuilder value = new SpannableStringBuilder();
		if (!ImageUtils.isEmpty(appName)) {
			value.append(appName).append(" ");
			// The bold span covers only the name's characters, not the trailing space; for
			// example, "App" gets span 0..3 in "App 1.2".
			value.setSpan(new StyleSpan(Typeface.BOLD), 0, appName.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		}
		value.append(versionNumber);

		// With a non-empty getHost2 value the line reads, for example, "App 1.2 / host".
		if (!ImageUtils.isEmpty(versionText)) {
			value.append(" / ").append(versionText);
		}

		String domainName = config.getBaseUrl();
		// The "%link%" placeholder is added only when a base URL exists; Clickify.formatLink
		// receives it together with domainName. The trailing newline is appended in both cases.
		String link = ImageUtils.isEmpty(domainName) ? "" : "%link%";
		link += "\n";

		String buildInfo = "";
		if (!ImageUtils.isEmpty(buildInfo)) {
			link += "\nBuild name: ";
			link += buildInfo;
			link += "\nBuild time: ";
			link += DeviceInfo2.formatBuildDate();
		}

		TextView aboutAppNameView = (TextView) findViewById(R.id.about_app_name);
		// subSequence of a SpannableStringBuilder keeps its spans, so the bold name is preserved.
		aboutAppNameView.setText(value.subSequence(0, value.length()));

		TextView aboutCopyrightView = (TextView) findViewById(R.id.about_copyright);
		aboutCopyrightView.setText(getResources().getString(R.string.copyrights));

		TextView aboutLinkView = (TextView) findViewById(R.id.about_link);
		aboutLinkView.setText(Clickify.formatLink(link, domainName,
				TrackingUrls.instance.build(domainName, "about", "")));
		helpButton.setText(ul.lookupString("options_support_help"));
		adjustPermissionsButton.setText(ul.lookupString("options_adjust_permissions"));
		advancedSettingsButton.setText(ul.lookupString("options_advanced_settings"));
		reportProblemButton.setText(ul.lookupString("report_a_problem"));
		thirdPartyInfoButton.setText(ul.lookupString("options_third_party_info"));

		String masterApp = ClientHolder.getClient().getMasterAppName();
		String format = ul.lookupString("about_master_app");
		CharSequence masterAppFormatted;
		// With an intent, this activity becomes the span's click listener, and onSpanClick reacts
		// only to the "%master_app%" action. Without one, the name is inserted as plain text.
		masterAppFormatted = (masterAppIntent != null)
				? Clickify.formatSpan(format, "%master_app%", masterApp, this)
				: StringUtils.replaceAll(format, "%master_app%", masterApp);
		masterAppView.setText(masterAppFormatted);

		TextView licenseeView = (TextView) findViewById(R.id.about_licensee);
		if (licensee.length() > 0) {
			format = ul.lookupString("about_licensee");
			String licenseeFormatted;
			// Only the first "%licensee%" is replaced. Example: "Licensed to %licensee%" with
			// "ABC" gives "Licensed to ABC", while a format without the placeholder, "Licensee",
			// gives "Licensee ABC".
			int ix = format.indexOf("%licensee%");
			if (ix < 0) {
				licenseeFormatted = format + " " + licensee;
			}
			else {
				licenseeFormatted = format.substring(0, ix) + licensee + format.substring(ix + "%licensee%".length());
			}
			licenseeView.setText(licenseeFormatted);
		}
		licenseeView.setVisibility(licensee.length() > 0 ? View.VISIBLE : View.GONE);
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// try to initialize the view and set a flag informing if the required view elements exist
		boolean viewLoaded;
		ImageView appLogoView = null;
		// A missing view or any throwable during inflation leaves viewLoaded false, so the
		// activity is finished before any field is used.
		try {
			setContentView(R.layout.activity_about);
			masterAppView = (TextView) findViewById(R.id.master_app);
			helpButton = (Button) findViewById(R.id.about_help);
			adjustPermissionsButton = (Button) findViewById(R.id.about_adjust_permissions);
			advancedSettingsButton = (Button) findViewById(R.id.about_advanced_network_settings);
			reportProblemButton = (Button) findViewById(R.id.about_report_problem);
			thirdPartyInfoButton = (Button) findViewById(R.id.about_third_party_info);
			appLogoView = (ImageView) findViewById(R.id.applogo);

			// check the required elements
			viewLoaded = (
				masterAppView != null &&
				helpButton != null &&
				adjustPermissionsButton != null &&
				advancedSettingsButton != null &&
				reportProblemButton != null &&
				thirdPartyInfoButton != null &&
				appLogoView != null);

			// Throwing here sends missing views through the same logging path as inflation errors.
			if (!viewLoaded)
				throw new Exception("broken layout");
		}
		catch (Throwable ex) {
			viewLoaded = false;
			AppGlobals.getLogSink().error("Can't start the about activity", ex);
		}

		if (!viewLoaded) {
			// the view doesn't contain some required elements
			finish();
			return;
		}

		boolean master = ClientHolder.getClient().hasMasterApp();
		// The permissions button appears only on Android 6.0 (M) and later, where runtime
		// permissions exist, and only when there is no master app.
		boolean allowAdjustPermissions = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !master;

		masterAppView.setVisibility(master ? View.VISIBLE : View.GONE);
		helpButton.setVisibility(master ? View.GONE : View.VISIBLE);
		adjustPermissionsButton.setVisibility(allowAdjustPermissions ? View.VISIBLE : View.GONE);
		advancedSettingsButton.setVisibility(master ? View.GONE : View.VISIBLE);

		TextView aboutLinkView = (TextView) findViewById(R.id.about_link);
		Clickify.enableLinks(aboutLinkView);

		// Cleared first, so the intent stays null when there is no master app or it cannot be
		// resolved.
		masterAppIntent = null;

		if (master) {
			Clickify.enableLinks(masterAppView);
			String masterApp = ClientHolder.getClient().getMasterAppPackage();
			if (masterApp != null) {
				Intent intent = null;
				
				// An empty package name, as judged by ImageUtils.isEmpty, leaves the intent null.
				if (!ImageUtils.isEmpty(masterApp)) {
					// try to get the intent to launch the calling app
					intent = new Intent(Intent.ACTION_MAIN);
					intent.setPackage(masterApp);
					PackageManager packageManager = SeldezoBaseApplication.getInstance().getPackageManager();

					List<ResolveInfo> resolvedActivities = packageManager.queryIntentActivities(intent, 0);
					ActivityInfo activityInfo = null;
					// Picks the first ACTION_MAIN activity whose package name starts with the
					// master package, then targets it explicitly.
					for (ResolveInfo ri : resolvedActivities) {
						if (ri.activityInfo.packageName.startsWith(masterApp)) {
							activityInfo = ri.activityInfo;
							break;
						}
					}
					if (activityInfo != null) {
						intent.setClassName(activityInfo.packageName, activityInfo.name);
					}
					else {
						// activity not found; reset intent
						intent = null;
					}
				}

				masterAppIntent = intent;
			}

			if (masterAppIntent != null) {
				// The app opens in its own task, and if that activity is already running it is
				// brought forward rather than started again.
				masterAppIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			}
		}
		else {
			helpButton.setOnClickListener(new MenuClickListener(this, 3));
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				// Opens the system app-details screen for this package, built from a "package:"
				// URI.
				adjustPermissionsButton.setOnClickListener(view -> startActivity(new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null))));
			}
			advancedSettingsButton.setOnClickListener(view -> startActivity(new Intent(this, AdvancedSettingsActivity.class)));
		}

		reportProblemButton.setOnClickListener(new MultiActionClickListener(this, 2));

		thirdPartyInfoButton.setOnClickListener(new ActivityClickListener3(this, 1));

		UiUtils.setWidth(findViewById(R.id.about_buttons_root), SeldezoActivity.getProfilePictureSize());
		appLogoView.setImageDrawable(Icons.cache.getLogoDrawable());

		// Called last, because it reads the button fields and masterAppIntent that are set above.
		onLoaded();
	}

	@Override
	public final void onResume() {
		super.onResume();
		// Screen tracking runs on every resume, not only on first creation.
		AppServices.getLogger().trackScreen("/About", null);
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		// Only the home/up item is consumed; any other item returns false so that other handlers
		// may process it.
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
		}

		return false;
	}

	@Override
	public final void onSpanClick(String action, View widget) {
		// The null check lets any action that is null or different pass through with no effect.
		if (action != null && action.equals("%master_app%")) {
			if (masterAppIntent == null) {
				return;
			}
			startActivity(masterAppIntent);
			// Finishing after the launch keeps this screen from staying behind the master app.
			finish();
		}
	}

	@Override
	protected final void initActionBar(){
		// The up arrow is shown unless the starting intent sets the "hide_back" extra to true; the
		// extra defaults to false.
		setHomeUpVisible(!getIntent().getBooleanExtra("hide_back", false));	
	}
}
