/*
 * Deferred call chosen by kind: 0 stops a LocationTracker, 1 shows the create error on an
 * AdhocCreateNewActivity, 2 refreshes a ChatController panel, and any other value saves a
 * ProfileActivity.
 */
package app.chat;

import com.seldezo.ui.AdhocCreateNewActivity;
import com.seldezo.ui.ChatController;
import com.seldezo.ui.ProfileActivity;

// Runs one of several static handlers on the target, chosen by kind.
public final class NavigationRunnable implements Runnable {
    public final int kind;
    public final Object target;

    public NavigationRunnable(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        // target must have the type its kind expects, or the cast throws ClassCastException.
        switch (kind) {
            case 0:
                LocationTracker.stopFromOwner((LocationTracker) target);
                break;

            case 1:
                AdhocCreateNewActivity.showCreateError((AdhocCreateNewActivity) target);
                break;

            case 2:
                ChatController.refreshPanel((ChatController) target);
                break;

            default:
                ProfileActivity.saveChanges((ProfileActivity) target);
                break;
        }
    }
}
