/*
 * Runs one of three static updates, chosen by kind, on target.
 */
package app.core2;

import com.seldezo.ui.ProfileActivity;
import com.seldezo.ui.ReportActivity;

public final class DispatchTask implements Runnable {

    public DispatchTask(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    public final int kind;
    public final Object target;

    @Override
    public final void run() {
        // Kind 0 picks the audio route update and 1 the profile update; every other kind shows the
        // report error. Target must be of the matching type or the cast throws.
        switch (kind) {
            case 0:
                AudioRouteController.updateAudioStateNow((AudioRouteController) target);
                return;
            case 1:
                ProfileActivity.updateProfile((ProfileActivity) target);
                return;
            default:
                ReportActivity.showReportError((ReportActivity) target);
        }
    }
}
