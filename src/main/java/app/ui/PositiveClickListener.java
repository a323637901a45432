/*
 * Dialog click handler that keeps a pending dialog, a UiManagerImpl and an account from
 * construction.
 */
package app.ui;

import android.content.DialogInterface;

import accounts.Account2;

public final class PositiveClickListener implements DialogInterface.OnClickListener {
    public final UiManagerImpl.PendingDialog listener;
    public final UiManagerImpl host;
    public final Account2 request;

    public PositiveClickListener(final UiManagerImpl.PendingDialog listener, final UiManagerImpl pt, final Account2 request22) {
        this.listener = listener;
        host = pt;
        request = request22;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The button index is ignored, so any click hands the three stored values to
        // confirmAccountSwitch.
        UiManagerImpl.confirmAccountSwitch(this.listener, this.host, this.request);
    }
}
