package com.seldezo.ui;

import androidx.annotation.Nullable;

import accounts.ServiceKind;
import app.chat.ChatProvider;
import app.signin.SignInContext;
import app.ui.CustomizationCallback;
import app.ui.LoginMode;

/**
 * Signs in with the credentials of a sign-in link or QR code, off the UI thread; the progress
 * handler hears the result. Same call as the deep-link sign-in.
 */
final class SigninTask implements Runnable {
    private final String networkUrl;
    private final String configUrl;
    private final String name;
    private final String password;
    private final String token;
    private final ServiceKind tokenType;
    private final CustomizationCallback callback;
    private final SignInContext analytics;

    SigninTask(String networkUrl, @Nullable String configUrl, String name, String password, String token,
            @Nullable ServiceKind tokenType, CustomizationCallback callback, @Nullable SignInContext analytics) {
        this.networkUrl = networkUrl;
        this.configUrl = configUrl;
        this.name = name;
        this.password = password;
        this.token = token;
        this.tokenType = tokenType;
        this.callback = callback;
        this.analytics = analytics;
    }

    @Override
    public void run() {
        ChatProvider.getChat().signIn(networkUrl, configUrl, name, password, token, tokenType, false, false, false,
                CustomizationCallback.wrapOnUiThread(callback), LoginMode.ADD_ACCOUNT, analytics);
    }
}
