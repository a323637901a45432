/*
 * Contract for a connected two-way byte stream to a ProxyEndpoint: read, write, connect, close,
 * and per-stream settings such as timeout and label. ChunkedUploader treats a false writeBytes
 * result as failure and stops sending. CleanupTask closes a stream after closing its input.
 */
package app.connection;

import java.io.InputStream;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import app.ui.ProxyEndpoint;

public abstract interface MessageStream {

    public abstract void close();

    public abstract void flush();

    public abstract int read(byte[] buffer, int offset, int length);

    public abstract String getLastError();

    public abstract int getLocalPort();

    public abstract boolean isConnected();

    public abstract boolean isOpen();

    public abstract boolean writeBytes(byte[] data, int offset, int length);

    @Nullable
    public abstract ProxyEndpoint getRemoteAddress();

    public abstract boolean connect(ProxyEndpoint endpoint);

    public abstract void setLabel(String label);

    public abstract void setTimeout(int timeout);

    public abstract InputStream openInputStream();

    @Nullable
    public abstract ProxyEndpoint getDestination();

    public abstract void setExpedited(boolean expedited);

    @Override
    @NonNull
    public abstract String toString();
}
