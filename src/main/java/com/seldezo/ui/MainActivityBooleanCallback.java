package com.seldezo.ui;

import app.chat.SessionManager;
import app.contacts.model.Contact;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import app.language.TextFormatter;

/**
 * Forwards a Boolean result to MainActivity.onDeleteHistoryResult together with the captured
 * formatter, session manager and contact.
 */
public final class MainActivityBooleanCallback implements Function1 {
	public MainActivityBooleanCallback(final MainActivity activity, final TextFormatter profile, final SessionManager profile2, final Contact callback) {
		this.activity = activity;
		this.viewModel = profile;
		this.profile = profile2;
		this.callback = callback;
	}

	@Override
	public final Object invoke(Object result) {
		// result must be a Boolean, or the cast throws ClassCastException.
		MainActivity.onDeleteHistoryResult(this.activity, this.viewModel, this.profile, this.callback, (Boolean) result);
		return Unit.INSTANCE;
	}


	public final MainActivity activity;
	public final TextFormatter viewModel;
	public final SessionManager profile;
	public final Contact callback;
}
