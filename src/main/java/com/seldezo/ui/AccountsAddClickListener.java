/*
 * Click handler that, on every click, starts a QRCodeLauncher for the accounts screen it was built
 * with; a null activity throws NullPointerException instead.
 */
package com.seldezo.ui;

import android.view.View;

import java.util.Objects;

public final class AccountsAddClickListener
	implements View.OnClickListener {

	public AccountsAddClickListener(final AccountsActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View view) {
		AccountsActivity activity = this.activity;
		Objects.requireNonNull(activity);
		new QRCodeLauncher(activity).start();
	}

	public final AccountsActivity activity;
}
