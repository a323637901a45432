package com.seldezo.ui;

import app.profile2.ReferencedResource;

public final class CancelAndNotifyRunnable implements Runnable {
    public final CrosslinkIconProvider owner;
    public final ReferencedResource callback;

    public CancelAndNotifyRunnable(CrosslinkIconProvider owner, ReferencedResource callback) {
        this.owner = owner;
        this.callback = callback;
    }

    @Override
    public final void run() {
        CrosslinkIconProvider owner = this.owner;
        ReferencedResource callback = this.callback;
        // The toast is refreshed only if a listener is attached. The resource is released in every
        // case, even when there is no listener.
        if (CrosslinkIconProvider.getListener(owner) != null) {
            CrosslinkIconProvider.getListener(owner).onToastRefresh();
        }
        callback.release();
    }
}
