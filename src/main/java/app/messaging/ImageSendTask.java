/*
 * Packages one image message send for a later run, holding the caption, contact, user, thumbnail,
 * image bytes and timestamp.
 */
package app.messaging;

import app.contacts.model.ChannelUser;
import app.contacts.model.Contact;

/**
 * Deferred call to ImageMessageSender.sendImageMessage, with the MIME type always image/jpeg.
 */
public final class ImageSendTask implements Runnable {
    public ImageSendTask(String caption, ImageMessageSender sender2, Contact c1, String caption1,
        ChannelUser user, String text, byte[] buf, byte[] buf1, long timestamp) {
        this.caption = caption;
        this.sender = sender2;
        this.contact = c1;
        // Parameter caption1 is stored in name, text in tag, buf in thumbnail and buf1 in data.
        this.name = caption1;
        this.user = user;
        this.tag = text;
        this.thumbnail = buf;
        // The byte arrays are kept by reference, so changes the caller makes before run are seen.
        this.data = buf1;
        this.timestamp = timestamp;
        this.mimeType = "image/jpeg";
    }

    public final String caption;
    public final ImageMessageSender sender;
    public final Contact contact;
    public final String name;
    public final ChannelUser user;
    public final String tag;
    public final byte[] thumbnail;
    public final byte[] data;
    public final long timestamp;
    public final String mimeType;

    @Override
    public void run() {
        ImageMessageSender.sendImageMessage(caption, sender, contact, name, user, tag, thumbnail, data, timestamp,
            mimeType);
    }
}
