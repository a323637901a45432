/*
 * Calls finish() on the stored PermissionsActivity each time onChanged is called; neither the
 * allowed set nor the denied set affects the outcome, and repeated calls finish again.
 */
package app.statebroadcast;

import app.ui.AccountSetObserver;

import com.seldezo.sdk.PermissionsActivity;
import com.seldezo.ui.SeldezoActivityBase;

import java.util.Set;

public final class PermissionsRetryFinisher implements AccountSetObserver {
    public final PermissionsActivity activity;

    public PermissionsRetryFinisher(PermissionsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onChanged(Set allowed, Set denied) {
        SeldezoActivityBase activity = this.activity;
        activity.finish();
    }
}
