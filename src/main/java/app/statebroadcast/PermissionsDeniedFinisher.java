/*
 * Observer that closes the wrapped PermissionsActivity on every change notification; the granted
 * and denied sets are not read, so any outcome, even two empty sets, ends the screen.
 */
package app.statebroadcast;

import app.ui.AccountSetObserver;

import com.seldezo.sdk.PermissionsActivity;
import com.seldezo.ui.SeldezoActivityBase;

import java.util.Set;

public final class PermissionsDeniedFinisher implements AccountSetObserver {
    public final PermissionsActivity activity;

    public PermissionsDeniedFinisher(PermissionsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onChanged(Set granted, Set denied) {
        SeldezoActivityBase activity = this.activity;
        activity.finish();
    }
}
