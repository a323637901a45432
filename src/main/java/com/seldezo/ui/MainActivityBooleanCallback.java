/*
 * Kotlin one-argument callback that passes its result, cast to Boolean, to
 * MainActivity.onDeleteHistoryResult together with the activity, formatter, session and contact
 * captured at construction, and returns Unit. An argument that is not a Boolean throws
 * ClassCastException.
 */
package com.seldezo.ui;

import app.chat.SessionManager;
import app.contacts.model.Contact;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import app.language.TextFormatter;

public final class MainActivityBooleanCallback implements Function1 {
	public MainActivityBooleanCallback(final MainActivity activity, final TextFormatter strings, final SessionManager session, final Contact contact) {
		this.activity = activity;
		this.strings = strings;
		this.session = session;
		this.contact = contact;
	}

	@Override
	public final Object invoke(Object result) {
		MainActivity.onDeleteHistoryResult(this.activity, this.strings, this.session, this.contact, (Boolean) result);
		return Unit.INSTANCE;
	}


	public final MainActivity activity;
	public final TextFormatter strings;
	public final SessionManager session;
	public final Contact contact;
}
