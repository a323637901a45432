package com.seldezo.ui;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Failure of the account deletion started by DeleteAccountDialogListener: the error code goes to
 * the profile screen (2 is a wrong password).
 */
final class DeleteAccountErrorCallback implements Function1<Integer, Unit> {
    final ProfileActivity activity;

    DeleteAccountErrorCallback(ProfileActivity activity) {
        this.activity = activity;
    }

    @Override
    public final Unit invoke(Integer code) {
        ProfileActivity.onDeleteAccountFailed(activity, code != null ? code : 0);
        return Unit.INSTANCE;
    }
}
