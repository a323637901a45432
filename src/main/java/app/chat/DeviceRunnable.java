/*
 * Serves two unrelated deferred jobs selected by taskId, which each constructor fixes. Task 0 sets
 * a password hash on a named channel in the session's conversation and refreshes the list. Task 1
 * sets a DuplicateDeviceIdMatcher built from a button manager and device id as a connection
 * manager's filter, then logs the refresh.
 */
package app.chat;

import app.bluetooth.ConnectionManager;
import app.buttons2.ButtonManager;
import app.buttons2.DuplicateDeviceIdMatcher;
import app.channel.Channel2;
import contacts.ContactList;
import app.ui.AppGlobals;

public final class DeviceRunnable implements Runnable {
    public final Object owner;
    public final String name;
    public final Object value;
    public final int taskId;

    @Override
    public final void run() {
        switch (this.taskId) {
            case 0:
                SessionManager client = (SessionManager) this.owner;
                String channelName = this.name;
                String passwordHash = (String) this.value;

                // An uninitialized session ends the task before the conversation is read.
                if (!client.isInitialized()) {
                    return;
                }
                ContactList conversation = client.getConversation();

                Channel2 channel = conversation.getChannelByName(channelName);
                // An unknown channel name ends the task without touching the list.
                if (channel == null) {
                    return;
                }
                channel.setPasswordHash(passwordHash);
                conversation.refreshList();
                return;

            default:
                // Assumes the second constructor: owner must be a ButtonManager and value a
                // ConnectionManager, or the casts throw.
                ButtonManager buttonManager = (ButtonManager) this.owner;
                ConnectionManager connectionManager = (ConnectionManager) this.value;
                String deviceId = this.name;

                connectionManager.setFilter(new DuplicateDeviceIdMatcher(buttonManager, deviceId));

                AppGlobals.getLogSink().info("(BUTTONS) Refreshed SPP devices");
                return;
        }
    }

    public DeviceRunnable(SessionManager session, String channelName, String passwordHash) {
        // Each constructor fixes taskId, so run's switch reads the fields in the layout that
        // constructor filled: 0 here, 1 in the other.
        this.taskId = 0;
        this.owner = session;
        this.name = channelName;
        this.value = passwordHash;
    }

    public DeviceRunnable(ButtonManager buttonManager, ConnectionManager connectionManager, String deviceId) {
        this.taskId = 1;

        this.owner = buttonManager;
        this.value = connectionManager;
        this.name = deviceId;
    }
}
