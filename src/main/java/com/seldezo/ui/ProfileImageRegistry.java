/*
 * Process-wide registry that delivers a pair of image byte arrays, the image and its resized copy,
 * to registered ByteArrayCallback listeners. All access synchronizes on the class. When setImage
 * finds no listeners the pair is parked, and flushPendingImage later hands it to whoever has
 * registered; clearImage tells each listener to reset.
 */
package com.seldezo.ui;

import app.chat.Log2;

import java.util.ArrayList;

final class ProfileImageRegistry {
    // Image kept until the first listener registers
    private static byte[] pendingResizedImage;
    private static byte[] pendingImage;
    private static final ArrayList<ByteArrayCallback> listeners = new ArrayList<>();

    static synchronized boolean flushPendingImage() {
        // Both arrays must be present; the pair is cleared after delivery, so a second call
        // returns false.
        if (pendingImage != null && pendingResizedImage != null) {
            for (ByteArrayCallback observer : listeners) {
                observer.setTarget(pendingImage, pendingResizedImage);
            }
            pendingResizedImage = null;
            pendingImage = null;
            return true;
        }
        return false;
    }

    static void clearImage() {
        synchronized (ProfileImageRegistry.class) {
            Log2.logInfo("(PROFILE) Removing image");
            for (ByteArrayCallback observer : listeners) {
                observer.onReset();
            }
        }
    }

    static void removeListener(ByteArrayCallback listener) {
        synchronized (ProfileImageRegistry.class) {
            // indexOf and remove use equals, so the first equal listener goes and an unknown one
            // is ignored.
            if (listeners.indexOf(listener) >= 0) {
                listeners.remove(listener);
            }
        }
    }

    static void setImage(byte[] data, byte[] resizedData) {
        synchronized (ProfileImageRegistry.class) {
            Log2.logInfo("(PROFILE) Setting new image");
            // With no listeners, a new pair overwrites any earlier parked one, so only the latest
            // waits.
            if (listeners.size() == 0) {
                pendingImage = data;
                pendingResizedImage = resizedData;
                return;
            }
            for (ByteArrayCallback observer : listeners) {
                observer.setTarget(data, resizedData);
            }
        }
    }

    static void addListener(ByteArrayCallback listener) {
        synchronized (ProfileImageRegistry.class) {
            // Adding does not flush a parked image, and the same listener can be added twice.
            listeners.add(listener);
        }
    }
}
