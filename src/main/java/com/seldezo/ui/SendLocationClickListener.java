/*
 * Treats any click on the dialog, whichever button was pressed, as confirmation and calls
 * SendLocationActivity.completeSend for the held activity.
 */
package com.seldezo.ui;

import android.content.DialogInterface;

public final class SendLocationClickListener implements DialogInterface.OnClickListener {
    public final SendLocationActivity activity;
    
    public SendLocationClickListener(SendLocationActivity sendLocationActivity) {
        this.activity = sendLocationActivity;
    }

    public final void onClick(DialogInterface dialogInterface, int which) {
        SendLocationActivity.completeSend(activity);
    }
}
