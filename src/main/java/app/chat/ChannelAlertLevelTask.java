/*
 * Handles the end of a channel alert-level request. On success it looks the channel up by contact
 * name in the conversation list, sets its alert level to position and dispatches onSuccess. If the
 * request failed, or no channel matches the name, it dispatches onFailure instead. Only one of the
 * two callbacks is dispatched per run.
 */
package app.chat;

import app.channel.Channel2;
import contacts.ContactList;
import app.core.TaskDispatcher;

// Applies the alert level to the channel when the request succeeded and dispatches the matching callback.
public final class ChannelAlertLevelTask implements Runnable {
    public final SetChannelAlertRequest request;
    public final ContactList conversations;
    public final String contactName;
    public final int position;
    public final Runnable onSuccess;
    public final Runnable onFailure;

    public ChannelAlertLevelTask(SetChannelAlertRequest request, ContactList conversations,
                           String contactName, int position, Runnable onSuccess, Runnable onFailure) {
        this.request = request;
        this.conversations = conversations;
        this.contactName = contactName;
        this.position = position;
        this.onSuccess = onSuccess;
        this.onFailure = onFailure;
    }

    @Override
    public final void run() {
        if (request.isSucceeded()) {
            Channel2 channel = conversations.findChannel(contactName);
            // A successful request whose channel is no longer in the list falls through to the
            // failure callback.
            if (channel != null) {
                channel.setAlertLevel(position);
                TaskDispatcher.dispatch(onSuccess, null);
                return;
            }
        }
        TaskDispatcher.dispatch(onFailure, null);
    }
}
