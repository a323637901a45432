/*
 * Sends and receives through the RelayServer singleton instead of a socket. send hands the packet,
 * with the session key, local key and target nodes, to the server. receive registers a read
 * request. Both return 1 while the answer is outstanding. The server reports back through the
 * StreamListener callbacks: they update state or readState, clear busy, queue incoming parsers or
 * slices in pending, and wake the Signal. Callers then poll receive to take queued items in
 * arrival order.
 */
package app.connection;

import android.os.SystemClock;

import java.util.ArrayList;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import app.chat.Log2;
import app.core.ServerClock;
import app.core2.ArrayList2;
import app.ui.ProxyEndpoint;
import app.util2.SortedObjectList;

public final class UdpConnection extends AbstractConnection implements StreamListener {
    /**
     * Null formats as "<supernode>" in toString and makes getNode and getRemote return null.
     */
    private ProxyEndpoint[] nodes;
    /**
     * Mixed queue of PacketParser and BufferSlice objects, added by onResponse and onFrame and
     * consumed from the front by receive.
     */
    private ArrayList2 pending;
    private String sessionKey;
    /**
     * Set only by getHost; send refuses with 2 while it is null, so getHost must be called after
     * connect and before the first send.
     */
    private String localKey;
    private int sendFlags = 0;
    private boolean opened;

    public final void setSendFlags(int flags) {
        this.sendFlags = flags;
    }

    @Override
    public final boolean isConnected() {
        return opened;
    }

    @Override
    public final void detach() {
        synchronized (this) {
            // detach and disconnect reset the same fields and differ only in the RelayServer call
            // made for an outstanding request.
            if (1 == state || 1 == readState) {
                RelayServer.getInstance().clearRequest(sessionKey);
            }
            state = -1;
            readState = -1;
            nodes = null;
            opened = false;
            busy = false;
            sessionKey = null;
            localKey = null;
            pending = null;
        }
    }

    @Override
    public final boolean isReadIdle() {
        synchronized (this) {
            // not idle while responses are still waiting
            return readState == 0 && (pending == null || pending.size() == 0);
        }
    }

    @Override
    public final int connect(ProxyEndpoint node) {
        synchronized (this) {
            // Connecting only records targets and a new session key from the server; nothing is
            // sent until send.
            if (opened) {
                Log2.logError("ConnectionUDP.connect: already connected");
                return 3;
            }
            this.nodes = node == null ? null : new ProxyEndpoint[]{node};
            this.sessionKey = RelayServer.getInstance().getHexId();
            this.localKey = null;
            opened = true;
        }

        return 0;
    }

    public final int connectList(SortedObjectList nodes) {
        synchronized (this) {
            if (opened) {
                Log2.logError("ConnectionUDP.connect: already connected");
                return 3;
            }

            // The list must be an ArrayList of ProxyEndpoint at runtime, otherwise the casts throw
            // ClassCastException.
            ArrayList list = (ArrayList) nodes;
            this.nodes = new ProxyEndpoint[list.size()];
            for (int i = 0; i < list.size(); ++i) {
                this.nodes[i] = (ProxyEndpoint) list.get(i);
            }
            this.sessionKey = RelayServer.getInstance().getHexId();
            this.localKey = null;
            this.opened = true;
        }

        return 0;
    }

    @Override
    public final void disconnect() {
        synchronized (this) {
            if (1 == state || 1 == readState) {
                RelayServer.getInstance().removeRequest(sessionKey);
            }
            state = -1;
            readState = -1;
            nodes = null;
            opened = false;
            busy = false;
            sessionKey = null;
            localKey = null;
            pending = null;
        }
    }

    /**
     * Resets everything, then, only if a session key is given, reopens with the first node and
     * replaces the new key and single-node array with the given key and the full array. A null key
     * leaves the connection closed.
     */
    public final void reconnect(ProxyEndpoint[] nodes, String sessionKey) {
        synchronized (this) {
            this.disconnect();

            if (sessionKey != null) {
                ProxyEndpoint endpoint = null;
                if (nodes != null && nodes.length > 0) {
                    endpoint = nodes[0];
                }

                // Always succeeds here because disconnect has just cleared opened; localKey is
                // null again, so getHost is needed before sending.
                this.connect(endpoint);
                this.sessionKey = sessionKey;
                this.nodes = nodes;
            }
        }
    }


    public final int nodeCount() {
        return nodes == null ? 0 : nodes.length;
    }

    @Override
    public final String getHost() {
        synchronized (this) {
            // Each call fetches a fresh id and makes it the local key used by later sends.
            localKey = RelayServer.getInstance().getHexId();
            return this.localKey;
        }
    }

    @Override
    public final void onProgress(int errorState) {
        synchronized (this) {
            readState = errorState;
            busy = false;
            message = "server reported a read error " + errorState;
            wakeWaiters();
        }
    }

    @Override
    public final void onError(int errorState) {
        synchronized (this) {
            state = errorState;
            busy = false;
            message = "server reported a send error " + errorState;
            wakeWaiters();
        }
    }

    @Override
    public final void onResponse(PacketParser parser) {
        synchronized (this) {
            if (parser != null) {
                // A null parser still marks the read finished and wakes waiters, but queues
                // nothing.
                if (pending == null) {
                    pending = new ArrayList2();
                }
                pending.add(parser);
            }
            readState = 0;
            busy = false;
            wakeWaiters();
        }
    }

    @Override
    public final void onFrame(BufferSlice frame) {
        synchronized (this) {
            if (frame != null) {
                if (pending == null) {
                    pending = new ArrayList2();
                }
                pending.add(frame);
            }

            readState = 0;
            busy = false;
            wakeWaiters();
        }
    }

    @Override
    public final void onDone() {
        synchronized (this) {
            state = 0;
            busy = false;
            wakeWaiters();
        }
    }

    @Override
    public final String getRemote() {
        // Returns the local key only when target nodes are set.
        return nodes != null && nodes.length > 0 ? localKey : null;
    }

    @Override
    public final int send(byte[] data) {
        if (data == null || data.length < 1) {
            return -1;
        }
        synchronized (this) {
            if (localKey == null) {
                message = "disconnected";
                Log2.logError("ConnectionUDP.send: disconnected");
                return 2;
            }

            // busy is shared with receive, so a send while a read request is outstanding also
            // returns 3.
            if (busy) {
                Log2.logError("ConnectionUDP.send: busy");
                message = "busy";
                return 3;
            }

            state = 1;
            busy = true;

            if (!RelayServer.getInstance().sendPacket(this.sessionKey,
                    this.localKey, this.nodes, data, this, this.timeoutMs, this.sendFlags)) {

                state = 3;
                busy = false;
                message = "server send returned error";
                return 3;
            }

            int none = ServerClock.NONE;
            lastWrite = SystemClock.elapsedRealtime();
            return 1;
        }
    }

    @Override
    public final int receive(PacketParser parser) {
        if (parser == null) {
            message = "null parser";
            return -1;
        }

        synchronized (this) {
            if (pending == null || pending.size() < 1) {
                // A request is already outstanding; lastRead is reset on each such poll, so the
                // timeout check counts from the latest poll.
                if (busy) {
                    int none = ServerClock.NONE;
                    lastRead = SystemClock.elapsedRealtime();
                    return 1;
                }

                readState = 1;
                busy = true;
                // Registers this object as the listener, so the answer arrives through onResponse,
                // onFrame or onProgress.
                if (!RelayServer.getInstance().addRequest(sessionKey,
                        this, this.timeoutMs)) {
                    readState = 3;
                    busy = false;
                    message = "server read returned error";
                    return 3;
                }

                // the server may already have answered during addRequest
                if (readState == 1) {
                    lastRead = SystemClock.elapsedRealtime();
                    return 1;
                }
            }

            if (pending != null && pending.size() > 0) {
                // Takes the oldest item, so responses are delivered in arrival order.
                Object o = pending.get(0);
                pending.remove(0);

                if (!(o instanceof BufferSlice)) {
                    parser.copyFrom((PacketParser) o);
                    return 0;
                } else {
                    BufferSlice slice = (BufferSlice) o;
                    // A slice with no data is dropped, and the call falls through to return the
                    // read state.
                    if (slice.getData() != null) {
                        parser.feed(slice.getData(), slice.getOffset(), slice.getLength());
                        return 0;
                    }
                }

            }

            return readState;
        }
    }

    @Override
    public final String getKey() {
        return sessionKey;
    }

    @Override
    public final boolean isTcp() {
        return false;
    }

    @Override
    @Nullable
    public final ProxyEndpoint getNode() {
        // Only the first target is reported, even when connectList set several.
        if (nodes == null || nodes.length < 1) {
            return null;
        }
        return nodes[0];
    }

    @Override
    @NonNull
    public final String toString() {
        StringBuilder builder = new StringBuilder("UDP connection to");
        if (nodes == null) {
            // Formats the whole list as "UDP connection to a; b"; a null list gives "<supernode>"
            // and an empty one "<empty>".
            return builder + " <supernode>";
        }
        if (nodes.length < 1) {
            return builder + " <empty>";
        }

        for (int i = 0; i < nodes.length; ++i) {
            builder.append(i == 0 ? " " : "; ");
            builder.append(nodes[i]);
        }
        return builder.toString();
    }
}
