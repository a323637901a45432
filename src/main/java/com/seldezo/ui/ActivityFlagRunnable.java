/*
 * Passes a stored boolean to one of two activity methods chosen by kind. Kind 0 calls setSearching
 * on an AddContactActivity, and any other kind calls ChannelAdminUserListActivity.setLoadingState.
 */
package com.seldezo.ui;

public final class ActivityFlagRunnable implements Runnable {
    public final SeldezoActivity activity;
    public final boolean flag;
    public final int kind;

    public ActivityFlagRunnable(SeldezoActivity seldezoActivity, boolean flag, int kind) {
        this.kind = kind;
        this.activity = seldezoActivity;
        this.flag = flag;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // The activity given to the constructor must be the subclass this kind expects, or the
        // cast throws ClassCastException.
        switch (this.kind) {
            case 0:
                AddContactActivity addContactActivity = (AddContactActivity) this.activity;
                boolean flag = this.flag;
                addContactActivity.setSearching(flag);
                return;
            default:
                ChannelAdminUserListActivity.setLoadingState((ChannelAdminUserListActivity) this.activity, this.flag);
                return;
        }
    }
}
