/*
 * Kotlin one-argument function that casts its argument to SessionManager and passes it, with the
 * stored application, to SeldezoBaseApplication.onSessionReady, then returns Unit.
 */
package com.seldezo.ui;

import app.chat.SessionManager;
import kotlin.jvm.functions.Function1;
import kotlin.Unit;

public final class ApplicationReadyCallback implements Function1 {
    public ApplicationReadyCallback(SeldezoBaseApplication app) {
        this.app = app;
    }

    public final SeldezoBaseApplication app;

    @Override
    public Object invoke(Object session) {
        SeldezoBaseApplication.onSessionReady(this.app, (SessionManager) session);
        return Unit.INSTANCE;
    }
}
