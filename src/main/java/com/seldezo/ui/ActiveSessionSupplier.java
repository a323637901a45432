/*
 * Supplies the active session's users on demand through the javax.inject Provider contract. It
 * reads the current client from AppState on every get call and keeps no copy between calls.
 */
package com.seldezo.ui;

import app.chat.SessionManager;

import app.core2.AppState;

import app.di2.AppUiModule;

import javax.inject.Provider;

import java.util.Objects;

public final class ActiveSessionSupplier implements Provider {
    public final AppUiModule.Companion supplier;

    public ActiveSessionSupplier(AppUiModule.Companion supplier) {
        this.supplier = supplier;
    }

    @Override
    public final Object get() {
        // A null supplier passed to the constructor makes every get call throw
        // NullPointerException.
        Objects.requireNonNull(supplier);
        SessionManager sessionManager = AppState.getClient();
        // A missing client gives null rather than an exception, so callers must handle a null
        // result.
        return sessionManager != null ? sessionManager.getActiveSessionUsers() : null;
    }
}
