package com.seldezo.ui;

import app.chat.AbuseReporter;
import app.chat.SessionManager;

/** Resets the gallery's sending state when the operation succeeds or fails */
final class GalleryCallback extends AbuseReporter {

    /**
     * @param activity {@link GalleryActivity} to update
     */
    GalleryCallback(GalleryActivity activity, SessionManager session) {
        super(session);
        this.activity = activity;
    }

    final GalleryActivity activity;

    @Override
    public final void onError(final String message) {
        // Success and error do the same reset, so the sending and busy state is cleared however
        // the send ends. The error message is not shown.
        GalleryActivity.clearSending(activity);
        GalleryActivity.applyBusyState(activity);
    }

    @Override
    public final void onSuccess() {
        GalleryActivity.clearSending(activity);
        GalleryActivity.applyBusyState(activity);
    }
}
