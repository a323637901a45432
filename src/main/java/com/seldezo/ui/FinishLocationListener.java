/*
 * A dialog button listener that finishes the SendLocationActivity it was built with, whichever
 * button was pressed; the dialog and the button index are ignored.
 */
package com.seldezo.ui;

import android.content.DialogInterface;

public final class FinishLocationListener implements DialogInterface.OnClickListener {
    public final SendLocationActivity activity;

    public FinishLocationListener(SendLocationActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        SendLocationActivity activity = this.activity;
        activity.finish();
    }
}
