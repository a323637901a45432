package com.seldezo.ui;

import app.profile2.ReferencedResource;

public final class CancelAndNotifyRunnable implements Runnable {
    public final ProfileTask.Callback owner;
    public final ReferencedResource callback;

    public CancelAndNotifyRunnable(ProfileTask.Callback owner, ReferencedResource callback) {
        this.owner = owner;
        this.callback = callback;
    }

    @Override
    public final void run() {
        ProfileTask.Callback owner = this.owner;
        ReferencedResource callback = this.callback;
        // The listener is cancelled only if present. The resource is released in every case, even
        // when there is no listener.
        if (ProfileTask.getListener(owner.this$0) != null) {
            ProfileTask.getListener(owner.this$0).cancel();
        }
        callback.release();
    }
}
