package com.seldezo.ui;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class PickContactCallback implements Function0 {
    public final com.seldezo.sdk.Activity activity;

    public PickContactCallback(com.seldezo.sdk.Activity activity) {
        this.activity = activity;
    }

    /**
     * Runs the activity's back handling. Returns Unit.INSTANCE because the function must
     * return a value.
     */
    @Override
    public final Object invoke() {
        activity.onBackPressed();
        return Unit.INSTANCE;
    }
}
