package com.seldezo.ui;

import app.chat.SessionManager;

import app.core2.AppState;

import app.di2.AppUiModule;

import ea.c_2;

import java.util.Objects;

/**
 * Supplies the active session users on each get(), reading the session manager fresh every call.
 */
public final class ActiveSessionSupplier implements c_2 {
    public final AppUiModule.Companion supplier;

    public ActiveSessionSupplier(AppUiModule.Companion supplier) {
        this.supplier = supplier;
    }

    /**
     * Returns null instead of throwing while no session manager exists yet.
     */
    @Override
    public final Object get() {
        Objects.requireNonNull(supplier);
        SessionManager sessionManager = AppState.getSessionManager();
        return sessionManager != null ? sessionManager.getActiveSessionUsers() : null;
    }
}
