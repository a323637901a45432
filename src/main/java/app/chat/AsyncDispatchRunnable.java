/*
 * Runnable that holds an owner, a payload and a kind code, and picks one of two jobs from the kind
 * when run. Kind 0 starts an outgoing message through a TimerManager operation. Any other kind
 * looks up a user name and posts the matches to the SessionManager as an AccountRequest event.
 */
package app.chat;

import app.channel.ChatEntry;
import app.core2.ImageUtils;
import app.core2.TimerManager;
import app.request.AccountRequest;

public final class AsyncDispatchRunnable implements Runnable {
    public final int kind;
    public final Object owner;
    public final Object payload;

    public AsyncDispatchRunnable(Object owner, Object payload, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.payload = payload;
    }

    @Override
    public final void run() {
        // The casts depend on kind. Kind 0 needs a MessageManager owner and an OutgoingMessage
        // payload, and any other kind needs a SessionManager owner and a String payload. A
        // mismatch throws ClassCastException.
        switch (kind) {
            case 0:
                final MessageManager msg = (MessageManager) owner;
                final OutgoingMessage task = (OutgoingMessage) payload;
                TimerManager.getInstance().runOperation(() -> msg.beginMessage(task), "async message begin");
                return;
            default:
                SessionManager controller = (SessionManager) owner;
                String name = (String) payload;
                // Empty or reserved names skip the lookup entirely.
                if (!ImageUtils.isEmpty(name) && !ChatEntry.isReservedName(name)) {
                    final FindUsernameRequest request = new FindUsernameRequest(controller, name);
                    request.start(null, () -> {
                        // The search screen lists the found names as users it can add.
                        app.core2.ArrayList2 users = new app.core2.ArrayList2();
                        // Each result is cast to Contact and only its name is kept, wrapped in a
                        // new ChatUser.
                        for (Object found : request.getResults()) {
                            users.add(new app.channel.ChatUser(((app.contacts.Contact) found).getName()));
                        }
                        controller.postEvent(new AccountRequest(users));
                    });
                } else {
                    // A null list is still posted, so the listener gets an answer even when no
                    // lookup was made.
                    controller.postEvent(new AccountRequest(null));
                }
                return;
        }
    }
}
