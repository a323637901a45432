/*
 * Runnable that performs one of three deferred calls, chosen by kind. Kind 0 reports a
 * SubscribeTask2's outcome to a SupernodeListener: onDone when the task is not closing, otherwise
 * onStatus(1). Kind 1 passes a RemoteMessage to the messaging service's queueOrHandleMessage. Any
 * other kind shows an image on a profile activity and releases the resource.
 */
package app.chat;

import com.google.firebase.messaging.RemoteMessage;
import com.seldezo.ui.FirebaseCloudMessagingService;
import com.seldezo.ui.MeshBaseProfileActivity;

import app.profile2.ReferencedResource;

public final class DispatchTask4 implements Runnable {
    public final int kind;
    public final Object arg1, arg2;

    public DispatchTask4(Object arg1, Object arg2, int kind) {
        this.kind = kind;
        this.arg1 = arg1;
        this.arg2 = arg2;
    }

    @Override
    public final void run() {
        SubscribeTask2 task;
        switch (kind) {
            case 0:
                task = (SubscribeTask2) arg1;
                SupernodeListener listener = (SupernodeListener) arg2;
                // closing is read when run executes, not when the task is created, so a task that
                // starts closing in between reports status 1.
                if (!task.closing) {
                    listener.onDone();
                } else {
                    listener.onStatus(1);
                }
                return;
            case 1:
                FirebaseCloudMessagingService.queueOrHandleMessage((FirebaseCloudMessagingService) arg1, (RemoteMessage) arg2);
                return;
            default:
                MeshBaseProfileActivity.showImageAndRelease((MeshBaseProfileActivity) arg1, (ReferencedResource) arg2);
                return;
        }
    }
}
