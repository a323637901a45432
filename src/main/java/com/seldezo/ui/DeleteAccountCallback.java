package com.seldezo.ui;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Success of the account deletion started by DeleteAccountDialogListener: the progress shown for
 * it goes away and the profile of the deleted account closes.
 */
final class DeleteAccountCallback implements Function0<Unit> {
    final ProfileActivity activity;

    DeleteAccountCallback(ProfileActivity activity) {
        this.activity = activity;
    }

    @Override
    public final Unit invoke() {
        if (activity.isAlive()) {
            activity.hideProgress();
            activity.finish();
        }
        return Unit.INSTANCE;
    }
}
