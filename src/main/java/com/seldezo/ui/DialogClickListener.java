/*
 * Dialog button listener that keeps every sign-in parameter given at construction and, on a click,
 * passes them unchanged to SeldezoActivity.startSigninWithDialog. It uses the stored activity and
 * BaseDialog, not the DialogInterface it receives.
 */
package com.seldezo.ui;

import android.content.DialogInterface;

import app.signin.SignInContext;
import accounts.ServiceKind;

public final class DialogClickListener implements DialogInterface.OnClickListener {
    public DialogClickListener(SeldezoActivity activity, BaseDialog dialog, int mode, String userName,
                               String userKey, String accountName, ServiceKind sourceType,
                               String reference, String token, SignInContext options) {
        this.activity = activity;
        this.dialog = dialog;
        this.mode = mode;
        this.userName = userName;
        this.userKey = userKey;
        this.accountName = accountName;
        this.sourceType = sourceType;
        this.reference = reference;
        this.token = token;
        this.options = options;
    }

    public final SeldezoActivity activity;
    public final BaseDialog dialog;
    public final int mode;
    public final String userName;
    public final String userKey;
    public final String accountName;
    public final ServiceKind sourceType;
    public final String reference;
    public final String token;
    public final SignInContext options;


    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The button index is not checked, so every click that reaches this listener starts
        // sign-in with the same stored values.
        SeldezoActivity.startSigninWithDialog(this.activity, this.dialog, this.mode, this.userName, this.userKey,
                this.accountName, this.sourceType, this.reference, this.token, this.options);
    }
}
