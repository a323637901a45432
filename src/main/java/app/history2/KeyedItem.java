/*
 * A remote media item that holds two keys for the image cache and an incoming flag that is set
 * separately.
 */
package app.history2;

import java.util.Map;

import app.util2.BooleanHolder;

final class KeyedItem extends RemoteMedia {
    private boolean incoming;
    private byte[] keyA;
    private byte[] keyB;

    KeyedItem(long id, String description, long timeSent, byte[] keyA, byte[] keyB) {
        super(id, description, timeSent);
        this.keyA = keyA;
        this.keyB = keyB;
    }

    @Override
    public final boolean isIncomingMessage() {
        return this.incoming;
    }

    @Override
    public final void setIncoming(boolean incoming) {
        this.incoming = incoming;
    }

    @Override
    public final boolean writeTo(StreamBuffer streamBuffer, ImageCache imageCache) {
        byte[] bArr = this.keyA;
        if (bArr != null && this.keyB != null) {
            // The keys are used only once and are nulled after the load, so a later writeTo
            // returns true without loading. Only a null or empty result from that first load
            // returns false.
            Map<String, BooleanHolder> load = imageCache.load(this, bArr, this.keyB);
            this.keyA = null;
            this.keyB = null;
            if (load == null || load.size() <= 0) {
                return false;
            }
        }
        return true;
    }
}
