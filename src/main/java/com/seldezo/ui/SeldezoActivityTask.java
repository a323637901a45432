/*
 * Runnable for two activities. Kind 0 resets the overlay state of a `MainActivity`. Any other kind
 * scrolls a `ProfileActivity` to its description.
 */
package com.seldezo.ui;

public final class SeldezoActivityTask
implements Runnable
{
    public final int kind;
    public final SeldezoActivity activity;

    public SeldezoActivityTask(SeldezoActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (kind) {
            default: {
                // The activity must really be a `ProfileActivity` here, or the cast fails.
                ProfileActivity.scrollToDescription((ProfileActivity)activity);
                break;
            }
            case 0: {
                MainActivity.resetOverlayState((MainActivity)activity);
            }
        }
    }
}
