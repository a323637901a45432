package com.seldezo.ui;

import android.content.DialogInterface;

import androidx.annotation.Nullable;

import accounts.ServiceKind;
import app.signin.SignInContext;

/**
 * OK button of the sign-in confirmation: closes the dialog and starts the sign-in with the
 * credentials the dialog was shown for.
 */
final class SigninConfirmListener implements DialogInterface.OnClickListener {
    final SeldezoActivity activity;
    final BaseDialog dialog;
    final int requestCode;
    final String username;
    final String password;
    final String token;
    @Nullable final ServiceKind tokenType;
    final String network;
    final String url;
    @Nullable final SignInContext analytics;

    SigninConfirmListener(SeldezoActivity activity, BaseDialog dialog, int requestCode, String username, String password, String token, @Nullable ServiceKind tokenType, String network, String url, @Nullable SignInContext analytics) {
        this.activity = activity;
        this.dialog = dialog;
        this.requestCode = requestCode;
        this.username = username;
        this.password = password;
        this.token = token;
        this.tokenType = tokenType;
        this.network = network;
        this.url = url;
        this.analytics = analytics;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        SeldezoActivity.onSigninConfirmed(activity, dialog, requestCode, username, password, token, tokenType, network, url, analytics);
    }
}
