/*
 * SyncController operation that closes the socket of every entry in the shared list.
 */
package app.core2;

import java.util.Iterator;
import java.util.LinkedList;

import app.ui.SyncController;

public final class ListenerFanOut implements SyncController.Operation {

    public ListenerFanOut(LinkedList listeners) {
        this.listeners = listeners;
    }

    public final LinkedList listeners;

    @Override
    public final void execute() {
        // Each element must be a TrackedSocket; the list is iterated in place, not copied.
        Iterator it = listeners.iterator();
        while (it.hasNext()) {
            ((SocketConnection.WriteWatchdog.TrackedSocket) it.next()).closeSocket();
        }
    }
}
