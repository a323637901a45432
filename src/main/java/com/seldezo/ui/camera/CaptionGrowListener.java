/*
 * One-shot layout listener, added by CaptionTextWatcher when the caption gains a line, that moves
 * the caption up by the extra height its text needs.
 */
package com.seldezo.ui.camera;

import android.view.View;
import android.view.ViewTreeObserver;

final class CaptionGrowListener implements ViewTreeObserver.OnGlobalLayoutListener {
    private final CaptionTextWatcher watcher;
    private final View contentView;

    CaptionGrowListener(CaptionTextWatcher watcher, View contentView) {
        this.watcher = watcher;
        this.contentView = contentView;
    }

    @Override
    public void onGlobalLayout() {
        contentView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

        // Acts only while the caption layout is still its pre-edit height. For example, a hidden
        // twin 180 tall against a 120 layout stores offset 60 and lifts the caption 60 pixels.
        int heightBefore = CaptionTextWatcher.getHeightBefore(watcher);
        if(heightBefore != CameraPreviewActivity.getCaptionLayout(watcher.activity).getHeight()) {
            return;
        }
        int growth = CameraPreviewActivity.getInvisibleCaptionView(watcher.activity).getHeight() - CameraPreviewActivity.getCaptionLayout(watcher.activity).getHeight();
        if(growth <= 0) {
            return;
        }

        CaptionTextWatcher.setOffset(watcher, growth);
        CameraPreviewActivity.positionCaptionAt(watcher.activity, CameraPreviewActivity.getCaptionMarginTop(watcher.activity) - CaptionTextWatcher.getOffset(watcher), false);
    }
}
