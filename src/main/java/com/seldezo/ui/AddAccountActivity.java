/*
 * Offers three ways to add an account: create a new one, sign in to an existing one, or use the
 * work option. It can also show a clickable prompt from the upsell provider. onCreate binds the
 * buttons and calls onLoaded, which sets the localized labels and shows the prompt only when the
 * provider returns non-empty text; event 127 runs onLoaded again. Sign-in launches use request
 * code 10 and forward the welcome flag from the incoming intent.
 */
package com.seldezo.ui;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ibnux.banten.R;

import app.core2.AppState;
import app.core2.ImageUtils;
import app.core2.UpsellProvider;
import app.language.TextFormatter;
import app.chat.AppServices;
import dagger.hilt.android.AndroidEntryPoint;
import javax.inject.Inject;
import onboarding.OnboardingListener;
import events.Event;
import androidx.annotation.NonNull;

@SuppressLint("Registered")
@AndroidEntryPoint
public class AddAccountActivity extends BaseAddAccountActivity {
	public final static int NO_RESULT = 0;
	private TextView consumerUpsellView;
	private Button existingAccountButton;
	private Button newAccountButton;
	private Button workAccountButton;
	private boolean welcome = false;
	/**
	 * Non-null only while a prompt is shown, and it decides the prompt's visibility.
	 */
	private AddAccountSpanListener upsellSpan;

	@Inject
	OnboardingListener injectedDependency;

	public static void launchSignin(AddAccountActivity activity, View v) {
		Intent i = new Intent(v.getContext(), SigninActivity.class);
		i.putExtra("welcome", activity.welcome);
		i.putExtra("context", "add_account");
		activity.startActivityForResult(i, 10);
	}

	public static void launchMeshSignin(AddAccountActivity activity, View v) {
		Intent i = new Intent(v.getContext(), SigninActivity.class);
		i.putExtra("mesh", true);
		i.putExtra("welcome", activity.welcome);
		// The mesh extra and this context tag distinguish this launch from launchSignin.
		i.putExtra("context", "add_account_zellowork_btn");
		// If no activity can handle the intent, the exception is swallowed and the tap has no
		// effect.
		try {
			activity.startActivityForResult(i, 10);
		} catch (ActivityNotFoundException ignored) {
		}
	}

	@Override
	protected final void onLoaded() {
		TextFormatter formatter = AppState.getLanguageManager();
		setTitle(formatter.lookupString("add_account_title"));
		newAccountButton.setText(formatter.lookupString("add_account_new"));
		existingAccountButton.setText(formatter.lookupString("add_account_existing"));
		workAccountButton.setText(formatter.lookupString("add_account_atwork"));
		// Reset first, so a reload that finds no prompt text hides the view.
		upsellSpan = null;
		UpsellProvider navigator = AppState.getNavigator();
		if (navigator != null) {
			String prompt = navigator.getAtWorkInfo();
			if (!ImageUtils.isEmpty(prompt)) {
				AddAccountSpanListener sl = new AddAccountSpanListener(this, navigator);
				upsellSpan = sl;
				Clickify.setClickableText(consumerUpsellView, prompt, sl);
			}
		}
		// Hidden when there is no provider or the prompt text is empty.
		consumerUpsellView.setVisibility(upsellSpan != null ? View.VISIBLE : View.GONE);
	}

	@Override
	public final void showItem(@NonNull Event evt) {
		super.showItem(evt);
		int event = evt.getType();
		// Event type 127 reruns the label and prompt setup.
		if (event == 127) {
			onLoaded();
		}
	}

	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_account);
		UpsellProvider navigator = AppState.getNavigator();
		if (navigator != null) {
			navigator.refresh(false);
		}
		welcome = getIntent().getBooleanExtra("welcome", false);
		newAccountButton = findViewById(R.id.add_account_new);
		existingAccountButton = findViewById(R.id.add_account_existing);
		workAccountButton = findViewById(R.id.add_account_zellowork);
		consumerUpsellView = findViewById(R.id.add_account_consumer_upsell);
		newAccountButton.setOnClickListener(new AddAccountClickListener(this, 0));
		existingAccountButton.setOnClickListener(
				v -> launchSignin(this, v));
		workAccountButton.setOnClickListener(
				new MenuClickListener(this, 0));
		onLoaded();
	}

	@Override
	public final void onDestroy() {
		super.onDestroy();
		upsellSpan = null;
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
		AppServices.getLogger().trackScreen("/AddAccount", null);
	}

	@Override
	public final boolean hasAccountsUi() {
		return true;
	}
}
