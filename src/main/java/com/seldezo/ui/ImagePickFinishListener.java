/*
 * Item action that sets the picker view's selection to a fixed position and then closes the
 * image-pick activity.
 */
package com.seldezo.ui;

public final class ImagePickFinishListener implements ImagePickActivity.ItemAction {

    public final ImagePickActivity activity;
    public final MediaPickerView sink;
    public final int position;

    @Override
    public final void run() {
        // The position is fixed when the action is built, not read when it runs.
        this.sink.setSelection(this.position);
        this.activity.finish();
    }

    public ImagePickFinishListener(ImagePickActivity activity, MediaPickerView sink, int position) {
        this.activity = activity;
        this.sink = sink;
        this.position = position;
    }
}
