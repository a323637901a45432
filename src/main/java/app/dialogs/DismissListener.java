/*
 * Dialog cancel listener that passes the stored activity to
 * PlugInNotificationDialogActivity.onSystemDismiss; the dialog argument is unused.
 */
package app.dialogs;

import android.content.DialogInterface;

import com.seldezo.plugins.PlugInNotificationDialogActivity;

public final class DismissListener implements DialogInterface.OnCancelListener {
   public final PlugInNotificationDialogActivity activity;

   public DismissListener(PlugInNotificationDialogActivity activity) {
      this.activity = activity;
   }

   @Override
   public final void onCancel(DialogInterface dialog) {
      PlugInNotificationDialogActivity.onSystemDismiss(this.activity);
   }
}
