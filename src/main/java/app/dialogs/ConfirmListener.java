/*
 * Dialog button listener that sends each click to
 * PlugInNotificationDialogActivity.onPositiveActionClicked with the stored action and activity,
 * ignoring which dialog or button fired it.
 */
package app.dialogs;

import android.content.DialogInterface;

import com.seldezo.plugins.PlugInNotificationDialogActivity;

public final class ConfirmListener implements DialogInterface.OnClickListener {
   public final NotificationAction presenter;
   public final PlugInNotificationDialogActivity activity;

   public ConfirmListener(NotificationAction presenter, PlugInNotificationDialogActivity activity) {
      this.presenter = presenter;
      this.activity = activity;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      PlugInNotificationDialogActivity.onPositiveActionClicked(this.presenter, this.activity);
   }
}
