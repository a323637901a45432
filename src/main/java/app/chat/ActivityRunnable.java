package app.chat;

import com.seldezo.ui.PrivateInfoActivity;
import com.seldezo.ui.ProfileActivity;

// Runs one of several static handlers on the target, chosen by kind.
public final class ActivityRunnable implements Runnable {
    public final int kind;
    public final Object target;

    public ActivityRunnable(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        // The target must match the kind: 0 needs an SessionManager, 1 a PrivateInfoActivity, any
        // other value a ProfileActivity. A mismatch throws ClassCastException.
        switch (kind) {
            case 0:
                SessionManager.notifyActivity((SessionManager) target);
                break;

            case 1:
                PrivateInfoActivity.onReloadRequested((PrivateInfoActivity) target);
                break;

            default:
                ProfileActivity.collapseDescription((ProfileActivity) target);
                break;
        }
    }
}
