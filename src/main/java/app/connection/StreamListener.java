/*
 * Callbacks for errors, progress, parsed responses, raw frames and completion. ChunkedUploader
 * reports completion once, through onDone.
 */
package app.connection;

public abstract interface StreamListener {

    public abstract void onError(int error);

    public abstract void onProgress(int progress);

    public abstract void onResponse(PacketParser response);

    public abstract void onFrame(BufferSlice data);

    public abstract void onDone();
}
