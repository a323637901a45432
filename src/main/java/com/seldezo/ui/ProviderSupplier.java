/*
 * Implements a raw javax.inject Provider whose get returns the session client's current user,
 * looked up from AppState on every call so the value follows sign-in changes.
 */
package com.seldezo.ui;

import app.account.EmptyAccount;
import accounts.Account2;
import app.chat.SessionManager;
import app.core2.AppState;
import app.di2.AppUiModule;
import javax.inject.Provider;

public final class ProviderSupplier implements Provider {
    public final AppUiModule.Companion provider;

    public ProviderSupplier(AppUiModule.Companion companion) {
        this.provider = companion;
    }

    /**
     * Never returns null. With no client or no signed-in user, it returns EmptyAccount.INSTANCE as a
     * placeholder.
     */
    @Override
    public final Object get() {
        SessionManager client = AppState.getClient();
        Account2 account;
        if (client != null) {
            account = client.getCurrentUser();
        } else {
            account = null;
        }
        if (account != null) {
            return account;
        }
        return EmptyAccount.INSTANCE;
    }
}
