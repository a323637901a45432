package app.request;

import app.history2.RemoteMedia;
import events.Event;

/**
 * Command with both binary data and RemoteMedia specified. The data can be compressed.
 */
public final class UploadPayload  extends Event {

    private byte[] data;
    private String name;

    public UploadPayload(RemoteMedia owner, byte[] data, boolean compress, String name) {
        // Same layout as BinaryPayload: compress goes to base field b as 1 or 0 and the owner to
        // c.
        super(44, compress ? 1 : 0, owner);
        this.data = data;
        this.name = name;
    }

    public final byte[] getData() {
        return data;
    }

    public final String getName() {
        return name;
    }

    public final RemoteMedia getOwner() {
        return (RemoteMedia) c;
    }

    public final boolean isCompressed() {
        return b == 1;
    }

    /**
     * The names the chat screen reads event 44 by: the item, and whether it is the full image,
     * which the rows (thumbnails) are not redrawn for.
     */
    public final RemoteMedia getItem() {
        return getOwner();
    }

    public final boolean isSilent() {
        return isCompressed();
    }
  }
