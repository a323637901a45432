/*
 * Carries the details of a small image upload into ImageMessageSender.handleSmallUploadResult when
 * run. These are its key, hash, MIME type, timestamp, size and URL, together with the sender,
 * contact, user and bytes.
 */
package app.messaging;

import app.chat.ImageUploadTask;

import app.contacts.model.ChannelUser;
import app.contacts.model.Contact;

import app.history2.RemoteMedia;

/**
 * Captures every argument of ImageMessageSender.handleSmallUploadResult so the call can run later as a
 * Runnable.
 */
public final class SmallUploadResultTask implements Runnable {
    public SmallUploadResultTask(ImageMessageSender sender, Contact contact, String tag, ImageUploadTask upload,
        RemoteMedia media, String key, String hash, String mime, long timestamp, long size,
            String url, ChannelUser user, byte[] data) {
        this.sender = sender;
        this.contact = contact;
        this.tag = tag;
        this.upload = upload;
        this.media = media;
        // key and hash keep their own names; only the field declaration order differs, and run
        // passes key before hash as the constructor takes them.
        this.key = key;
        this.hash = hash;
        this.mime = mime;
        this.timestamp = timestamp;
        this.size = size;
        this.url = url;
        this.user = user;
        // data is held by reference, not copied.
        this.data = data;
    }

    public final ImageMessageSender sender;
    public final Contact contact;
    public final String tag;
    public final ImageUploadTask upload;
    public final RemoteMedia media;
    public final String hash;
    public final String key;
    public final String mime;
    public final long timestamp;
    public final long size;
    public final String url;
    public final ChannelUser user;
    public final byte[] data;

    @Override
    public void run() {
        ImageMessageSender.handleSmallUploadResult(sender, contact, tag, upload, media, key, hash, mime, timestamp,
            size, url, user, data);
    }
}
