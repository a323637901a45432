/*
 * Handles a dialog click in one of two ways chosen by type, using the stored activity and dialog;
 * it pairs with DialogActionListener, whose default branch calls onReduceImageDeclined where this
 * one calls onReduceImageConfirmed.
 */
package app.statebroadcast;

import android.content.DialogInterface;

import com.seldezo.sdk.PermissionsActivity;
import com.seldezo.ui.BaseDialog;
import com.seldezo.ui.SeldezoActivityBase;
import com.seldezo.ui.settings.history.ReduceImageDialog;
import com.seldezo.ui.settings.history.SettingsHistoryActivity;

import java.util.Objects;

public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final int type;
    public final SeldezoActivityBase activity;
    public final BaseDialog dialog;

    public DialogClickListener(SeldezoActivityBase activity, BaseDialog dialog, int type) {
        this.type = type;
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (this.type) {
            case 0: {
                // Type 0 requires a PermissionsActivity; any other SeldezoActivityBase throws
                // ClassCastException at this cast.
                SeldezoActivityBase activity = (PermissionsActivity) this.activity;
                BaseDialog dialog = this.dialog;
                Objects.requireNonNull(activity);
                dialog.dismiss();
                activity.finish();
                return;
            }
            // Any type other than 0 lands here, and the activity and dialog must then be a
            // SettingsHistoryActivity and a ReduceImageDialog.
            default:
                SettingsHistoryActivity.onReduceImageConfirmed((SettingsHistoryActivity) this.activity, (ReduceImageDialog) this.dialog);
                return;
        }
    }
}
