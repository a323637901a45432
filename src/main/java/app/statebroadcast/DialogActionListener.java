/*
 * Routes a dialog button click to one of three actions picked by type, storing both targets as
 * plain Object and casting them only when the click arrives; the button index is ignored.
 */
package app.statebroadcast;

import android.content.DialogInterface;

import com.seldezo.sdk.PermissionsActivity;
import com.seldezo.ui.BaseDialog;
import com.seldezo.ui.DeferredActionTask;
import com.seldezo.ui.ChatController;
import com.seldezo.ui.UiUtils;
import com.seldezo.ui.settings.history.ReduceImageDialog;
import com.seldezo.ui.settings.history.SettingsHistoryActivity;

import java.util.Objects;

/**
 * type decides how first and second are cast: 0 means PermissionsActivity and BaseDialog, 1 means
 * DeferredActionTask and ChatController, and anything else means SettingsHistoryActivity and
 * ReduceImageDialog. Wrong pairs throw ClassCastException on click.
 */
public final class DialogActionListener implements DialogInterface.OnClickListener {
    public final int type;
    public final Object first;
    public final Object second;

    public DialogActionListener(Object first, Object second, int type) {
        this.type = type;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (this.type) {
            case 0: {
                PermissionsActivity activity = (PermissionsActivity) this.first;
                BaseDialog dialog = (BaseDialog) this.second;
                // requireNonNull runs before dismiss(), so a null activity throws without closing
                // the dialog.
                Objects.requireNonNull(activity);
                dialog.dismiss();
                // The dialog is dismissed and the activity finished either way; app settings open
                // first only when shouldOpenAppSettings() returns true.
                if (activity.shouldOpenAppSettings()) {
                    UiUtils.openAppSettings(activity, activity.getPackageName());
                }
                activity.finish();
                return;
            }
            // The second target receives the first as the task whose history deletion it confirms.
            case 1:
                ((ChatController) this.second).confirmDeleteHistory((DeferredActionTask) this.first);
                return;
            // Every other type value, such as 2 or -1, takes this path.
            default:
                SettingsHistoryActivity.onReduceImageDeclined((SettingsHistoryActivity) this.first, (ReduceImageDialog) this.second);
                return;
        }
    }
}
