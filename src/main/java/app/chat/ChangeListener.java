/*
 * Kotlin callback that casts its argument to VerifiedProperties and posts
 * handleInviteStatusChange, with it and the stored sink, onto the session task queue, returning
 * Unit.
 */
package app.chat;

import analytics.VerifiedProperties;
import app.analytics.core.AnalyticsSink;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class ChangeListener implements Function1
{
	private final SessionManager service;
	private final AnalyticsSink callback;

	public ChangeListener(SessionManager outer, AnalyticsSink sink) {
		    service = outer;
      callback = sink;
	}

	@Override
	public final Object invoke(Object o) {
		final VerifiedProperties properties = (VerifiedProperties)o;
		service.postTask(() -> service.handleInviteStatusChange(callback, properties));
		return Unit.INSTANCE;
	}
}
