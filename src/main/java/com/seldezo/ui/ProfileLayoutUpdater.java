/*
 * Deferred task that shows or hides the layout's toolbar through
 * ProfileFrameLayout.setToolbarVisible when it is run.
 */
package com.seldezo.ui;

public final class ProfileLayoutUpdater implements Runnable {
    public final ProfileFrameLayout layout;
    public final boolean visible;

    public ProfileLayoutUpdater(ProfileFrameLayout layout, boolean visible) {
        this.layout = layout;
        this.visible = visible;
    }

    @Override
    public final void run() {
        ProfileFrameLayout.setToolbarVisible(this.layout, this.visible);
    }
}
