/*
 * Runs one of four UI actions, chosen by `kind`, on the object kept in `target`. Instances are
 * built with a target of the matching type and handed to something that later calls `run()`.
 */
package com.seldezo.ui;

public final class ActivityTask
implements Runnable
{
    public final int kind;
    public final Object target;

    @Override
    public final void run() {
        // The `kind` values map to targets as follows: 0 is a `ToastRefreshListener`, 1 an
        // `AdhocAddUsersActivity`, 2 a `GalleryActivity`, and any other value a
        // `LedStatusIndicator`. A mismatched target fails with `ClassCastException`.
        switch (kind){
            default:
                LedStatusIndicator.toggleBlink((LedStatusIndicator)target); break;
            case 0:
                ((SeldezoActivityBase.ToastRefreshListener)target).onToastRefresh(); break;
            case 1:
                AdhocAddUsersActivity.showAddError((AdhocAddUsersActivity)target); break;
            case 2:
                GalleryActivity.applyBusyStateNow((GalleryActivity)target); break;
        }
    }

    public ActivityTask(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }
}
