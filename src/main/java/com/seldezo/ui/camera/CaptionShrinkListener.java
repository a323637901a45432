/*
 * One-shot layout listener, added when the caption loses a line, that moves the caption down by
 * the offset CaptionGrowListener last stored.
 */
package com.seldezo.ui.camera;

import android.view.View;
import android.view.ViewTreeObserver;

final class CaptionShrinkListener implements ViewTreeObserver.OnGlobalLayoutListener {
    private final CaptionTextWatcher watcher;
    private final View contentView;

    CaptionShrinkListener(CaptionTextWatcher watcher, View contentView) {
        this.watcher = watcher;
        this.contentView = contentView;
    }

    @Override
    public void onGlobalLayout() {
        // Removed first, so it fires only on this layout pass.
        contentView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        CameraPreviewActivity.positionCaptionAt(watcher.activity, CameraPreviewActivity.getCaptionMarginTop(watcher.activity) + CaptionTextWatcher.getOffset(watcher), false);
    }
}
