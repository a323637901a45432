/*
 * Copies each caption edit into the hidden twin view and watches the caption's line count. When
 * the count changes, it queues a one-shot listener for the next layout pass: CaptionGrowListener
 * for added lines, CaptionShrinkListener for removed ones. heightBefore and offset are shared with
 * those listeners.
 */
package com.seldezo.ui.camera;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

final class CaptionTextWatcher implements TextWatcher {
    final CameraPreviewActivity activity;

    private boolean linesShrunk;
    /**
     * Starts at 1, the line count of an empty laid-out caption, so the first added line counts as
     * growth.
     */
    private int lastLineCount = 1;
    private int heightBefore = 0;
    private int offset = 0;

    CaptionTextWatcher(CameraPreviewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        TextView view = CameraPreviewActivity.getInvisibleCaptionView(activity);
        CaptionView captionView = CameraPreviewActivity.getCaptionEditor(activity);
        Editable e = captionView.getText();
        String text;
        if (e == null) {
            text = "";
        } else {
            text = e.toString();
        }

        view.setText(text);
        int lineCount = captionView.getLineCount();
        // getLineCount is 0 before the editor is laid out; such edits are skipped and
        // lastLineCount is kept.
        if (lineCount <= 0) {
            return;
        }
        if (lastLineCount == lineCount) {
            return;
        }

        linesShrunk = lastLineCount > lineCount;
        boolean linesGrew = lastLineCount < lineCount;
        lastLineCount = lineCount;

        if(linesGrew) {
            final View contentView = activity.findViewById(android.R.id.content);
            contentView.getViewTreeObserver().addOnGlobalLayoutListener(new CaptionGrowListener(this, contentView));
        }
        if (linesShrunk) {
            final View contentView = activity.findViewById(android.R.id.content);
            contentView.getViewTreeObserver().addOnGlobalLayoutListener(new CaptionShrinkListener(this, contentView));
        }
    }

    static int getHeightBefore(CaptionTextWatcher watcher) {
        return watcher.heightBefore;
    }

    static int getOffset(CaptionTextWatcher watcher) {
        return watcher.offset;
    }

    static void setOffset(CaptionTextWatcher watcher, int offset) {
        watcher.offset = offset;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Caption layout height recorded before each edit, which CaptionGrowListener compares
        // against.
        heightBefore = CameraPreviewActivity.getCaptionLayout(activity).getHeight();
    }

    @Override
    public void afterTextChanged(Editable s) {
        linesShrunk = false;
    }
}
