/*
 * One-shot global layout listener: once the watched view is laid out, it copies that view's height
 * and width into the crop view as its maximum size, then unregisters itself so later layouts leave
 * the limits unchanged.
 */
package com.seldezo.ui.camera.cropping;

import android.view.View;
import android.view.ViewTreeObserver;

final class CropLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    final CameraCropActivity activity;
    final View view;

    @Override
    public final void onGlobalLayout() {
        CameraCropActivity.getCropView(activity).setMaxHeight(this.view.getHeight());
        CameraCropActivity.getCropView(activity).setMaxWidth(this.view.getWidth());
        this.view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
    }

    CropLayoutListener(CameraCropActivity cropActivity, View view) {
        this.activity = cropActivity;
        this.view = view;
    }
}
