package com.seldezo.ui;

import functions.NoArgFunction;
import lang.EmptyResult;

public final class PickContactCallback implements NoArgFunction {
    public final com.seldezo.sdk.Activity activity;

    public PickContactCallback(com.seldezo.sdk.Activity activity) {
        this.activity = activity;
    }

    /**
     * Runs the activity's back handling. Returns EmptyResult.VALUE because the function must
     * return a value.
     */
    @Override
    public final Object invoke() {
        activity.onBackPressed();
        return EmptyResult.VALUE;
    }
}
