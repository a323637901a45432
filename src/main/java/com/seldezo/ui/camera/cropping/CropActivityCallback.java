package com.seldezo.ui.camera.cropping;

import kotlin.jvm.functions.Function0;
import kotlin.Unit;

/**
 * Function0 callback that runs CameraCropActivity.onBackRequested and returns Unit, since Function0
 * must return a value.
 */
public final class CropActivityCallback implements Function0 {
    public final CameraCropActivity activity;

    @Override
    public final Object invoke() {
        CameraCropActivity.onBackRequested(activity);
        return Unit.INSTANCE;
    }

    public CropActivityCallback(CameraCropActivity activity) {
        this.activity = activity;
    }
}
