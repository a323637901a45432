/*
 * Account-set observer that ignores both the old and new sets and, on any change, calls
 * AddChannelActivity.onQrPermissionResult with the stored activity and PermissionHelper.
 */
package com.seldezo.ui;

import app.ui.AccountSetObserver;
import app.ui.PermissionHelper;

import java.util.Set;

public final class ChannelsChangedListener implements AccountSetObserver {
    public final AddChannelActivity activity;
    public final PermissionHelper listener;

    public ChannelsChangedListener(AddChannelActivity activity, PermissionHelper listener) {
        this.activity = activity;
        this.listener = listener;
    }

    @Override
    public final void onChanged(Set oldAccounts, Set newAccounts) {
        AddChannelActivity.onQrPermissionResult(this.activity, this.listener);
    }
}
