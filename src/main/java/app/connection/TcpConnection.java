/*
 * Carries a connection over one MessageStream, either one given to the constructor or a
 * SocketConnection opened by connect. send writes a whole buffer and receive pulls bytes into a
 * PacketParser. Each updates the inherited state, readState, busy flag and timestamps inside
 * synchronized blocks, while the blocking I/O runs outside them. disconnect and takeStream both
 * clear the stored stream: disconnect closes it unless it is the preset one, and takeStream hands
 * it to the caller.
 */
package app.connection;

import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import app.core2.SocketConnection;
import app.ui.ProxyEndpoint;

public class TcpConnection extends AbstractConnection {
    /**
     * Reused by every receive; the busy check there keeps two receives from filling it at once,
     * and its size matches the 1024-byte read cap.
     */
    private final byte[] readBuffer = new byte[1024];
    @Nullable private final MessageStream presetStream;
    private MessageStream input;
    private boolean retryable;
    private ProxyEndpoint node;

    public TcpConnection() {
        presetStream = null;
    }

    public TcpConnection(@NonNull MessageStream stream) {
        presetStream = stream;
    }

    @Override
    public int connect(ProxyEndpoint node) {
        MessageStream temp;
        SocketConnection newSocket;

        // Returns 2 with nothing to connect to, 3 if a stream is already held, 4 if the socket
        // fails and 0 on success.
        if (node == null && presetStream == null) {
            return 2;
        }

        synchronized (this) {
            if (input != null) {
                return 3;
            }

            temp = presetStream;
            if (temp != null) {
                // The preset stream is used as is, without connecting, and no node is stored.
                input = temp;
                return 0;
            }
            newSocket = new SocketConnection();
            // The socket is stored before it connects, so a concurrent connect sees it and returns
            // 3. After a failure it stays stored until disconnect.
            input = newSocket;
            this.node = node;
        }

        retryable = false;
        if (!newSocket.connect(node)) {
            // Records whether the failure was an SSL error, which isRetryable reports.
            retryable = newSocket.wasSslError();
            message = newSocket.getLastError();
            return 4;
        }

        return 0;
    }

    @Override
    public final void detach() {
    }

    @Override
    public final void disconnect() {
        MessageStream oldStream;

        synchronized (this) {
            oldStream = input;

            // A preset stream is released but never closed here, as it was supplied from outside.
            if (oldStream == presetStream) {
                oldStream = null;
            }
            input = null;
            node = null;
        }

        if (oldStream != null) {
            oldStream.close();
        }
    }

    /**
     * Returns -1 for a null parser, 2 if not connected or busy, 0 once the parser is satisfied, 1
     * if no bytes were available yet, and 3 on error, end of stream before any data, or timeout.
     */
    @Override
    public final int receive(PacketParser parser) {
        if (parser == null) {
            return -1;
        }

        MessageStream in;
        synchronized (this) {
            in = input;
            if (in == null || busy) {
                return 2;
            }

            readState = 1;
            busy = true;
            lastRead = SystemClock.elapsedRealtime();
        }

        int status, bytesRead = 0;
        status = 1;
        while (status == 1) {
            // Zero means the parser needs nothing more, which leads to status 0 below; a negative
            // value is treated as an error.
            int remaining = parser.remaining();
            if (remaining != 0) {
                if (remaining < 0) {
                    status = 3;
                    break;
                }

                remaining = Math.min(remaining, 1024);
                int bytes = in.read(readBuffer, 0, remaining);
                // End of stream counts as success only if this call already fed some bytes.
                if (bytes < 0) {
                    if (bytesRead == 0) {
                        status = 3;
                        break;
                    }

                    status = 0;
                    break;
                }

                if (bytes > 0) {
                    parser.feed(readBuffer, 0, bytes);
                    bytesRead += bytes;
                }

                if (parser.isReady()) {
                    status = 0;
                    break;
                }

                if (parser.isError()) {
                    status = 3;
                    break;
                }

                // The timeout runs from the start of this call, since lastRead was set above. For
                // example, timeoutMs 5000 stops the loop once 5 seconds have passed.
                if (SystemClock.elapsedRealtime() > lastRead + timeoutMs && !parser.isReady()) {
                    status = 3;
                    break;
                }

                // A read returning zero bytes breaks out with status still 1, leaving the read
                // pending for a later call.
                if (bytes != 0) {
                    continue;
                }

                // nothing available yet, the read stays pending
                break;
            }

            status = 0;
            break;
        }

        // The final status becomes the read state seen by isReadIdle and isWriteTimedOut.
        synchronized (this) {
            readState = status;
            busy = false;
            return readState;
        }
    }

    /**
     * Hands over the stream without closing it; afterwards isConnected is false and disconnect
     * will not close it.
     */
    public final MessageStream takeStream() {
        synchronized (this) {
            MessageStream stream = input;
            input = null;
            return stream;
        }
    }

    @Override
    public final boolean isConnected() {
        return input != null;
    }

    @Override
    public final int send(byte[] data) {

        MessageStream out;
        if (data == null || data.length < 1) {
            return -1;
        }

        synchronized (this) {
            out = input;
            if (out == null) {
                return 2;
            }
            state = 1;
            busy = true;
            lastWrite = SystemClock.elapsedRealtime();
        }

        // Writes always use a fixed 30000 ms stream timeout, independent of timeoutMs.
        out.setTimeout(30000);
        boolean wrote = out.writeBytes(data, 0, data.length);

        synchronized (this) {
            busy = false;
            if (!wrote) {
                // Returns 3 on a failed write and 0 on success; sends are synchronous, so 1 is
                // only visible during the write.
                state = 3;
            } else {
                state = 0;
            }
            return state;
        }
    }

    @Override
    @Nullable
    public final ProxyEndpoint getNode() {
        // Reads the field once without the lock, so a concurrent disconnect cannot null it between
        // the check and the call.
        MessageStream in = input;
        if (in == null) {
            return null;
        }
        return in.getRemoteAddress();
    }

    @Override
    public final String getHost() {
        return null;
    }

    @Override
    public final boolean isTcp() {
        return true;
    }

    @Override
    public final String getRemote() {
        return null;
    }

    @Override
    public final String getKey() {
        return null;
    }

    protected final boolean isRetryable() { return retryable; }

    @Override
    @NonNull
    public final String toString() {
        StringBuilder builder = new StringBuilder("TCP connection to ");

        // A preset stream is described by its destination, otherwise by the node passed to
        // connect, which is null after disconnect.
        return  builder.append( presetStream != null ? presetStream.getDestination() : node).toString();
    }
}
