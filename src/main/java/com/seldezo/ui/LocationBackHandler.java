/*
 * A BaseDialog for SendLocationActivity that finishes the activity as soon as onCreated is called.
 */
package com.seldezo.ui;

final class LocationBackHandler extends BaseDialog {
    final SendLocationActivity activity;

    LocationBackHandler(SendLocationActivity activity) {
        super(true, true);
        this.activity = activity;
    }

    @Override
    public final void onCreated() {
        this.activity.finish();
    }
}
