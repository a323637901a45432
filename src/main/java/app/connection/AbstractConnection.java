/*
 * Holds the bookkeeping shared by connections. This covers a write state and a read state (-1
 * before use, 0 finished, 1 in progress, other values for failures set by subclasses), a busy
 * flag, and the times the last write and read started. It also keeps a timeout in milliseconds,
 * the last status text and an optional Signal. Subclasses set these fields around their send and
 * receive work. The timeout checks compare the elapsed-realtime clock with the stored times; on
 * expiry they record a message and wake anything waiting on the Signal.
 */
package app.connection;

import android.os.SystemClock;

import androidx.annotation.Nullable;
import app.core.Signal;

public abstract class AbstractConnection implements Connection {
    protected int state;
    protected int readState;
    protected boolean busy;
    protected long lastWrite;
    protected long lastRead;
    protected int timeoutMs;
    protected String message;
    @Nullable
    protected Signal signal;

    public AbstractConnection() {
        this.state = -1;
        this.readState = -1;
        this.busy = false;
        this.lastWrite = 0L;
        this.lastRead = 0L;
        // Each instance starts from the RelayServer default; setTimeout overrides it for this
        // connection only.
        this.timeoutMs = RelayServer.getDefaultTimeout();
    }

    @Override
    public final void setTimeout(int timeout) {
        this.timeoutMs = timeout;
    }

    @Override
    public final void setSignal(@Nullable Signal p) {
        signal = p;
    }

    @Override
    public final boolean isIdle() {
        return state == 0;
    }

    protected final void wakeWaiters() {
        // Copying the field to a local keeps a concurrent setSignal(null) between the null check
        // and the call from causing a NullPointerException.
        Signal p = this.signal;
        if (p != null) {
            p.wakeAll();
        }
    }

    @Override
    public final int getTimeout() { return timeoutMs; }

    @Override
    public boolean isReadIdle() {
        return readState == 0;
    }

    @Override
    public final String getMessage() {
        return message;
    }

    @Override
    public final boolean isWriteTimedOut() {
        synchronized (this) {
            // This check looks at readState and lastRead. For example, with timeoutMs 5000 and
            // lastRead 10000, a clock of 15001 reports a timeout, sets the message and wakes
            // waiters.
            if (readState == 1) {
                // check for timeout
                if (SystemClock.elapsedRealtime() > lastRead + timeoutMs) {
                    message = "timed out after " + timeoutMs + " ms";
                    wakeWaiters();
                    return true;
                }
            }

            // Any read state other than 0 or 1, including the initial -1 and every failure code,
            // also returns true.
            return !(readState == 0 || readState == 1);
        }
    }

    @Override
    public final boolean isReadTimedOut() {
        synchronized (this) {
            // This check looks at state and lastWrite, mirroring isWriteTimedOut with the
            // write-side fields.
            if (state == 1) {
                // check for timeout
                if (SystemClock.elapsedRealtime() > lastWrite + timeoutMs) {
                    message = "timed out after " + timeoutMs + " ms";
                    wakeWaiters();
                    return true;
                }
            }

            // Any write state other than 0 or 1, including the initial -1, returns true without
            // setting a message.
            return !(state == 0 || state == 1);
        }
    }
}
