/*
 * Provider that returns the app-wide language manager from AppState. The companion is only
 * null-checked and never affects the result.
 */
package com.seldezo.ui;

import javax.inject.Provider;

import app.core2.AppState;
import app.di2.AppUiModule;

import java.util.Objects;

public final class StringsSupplier implements Provider {
    public final AppUiModule.Companion source;

    public StringsSupplier(AppUiModule.Companion companion) {
        this.source = companion;
    }

    @Override // inject.Provider
    public final Object get() {
        Objects.requireNonNull(this.source);
        return AppState.getLanguageManager();
    }
}
